/*
 * Runs MainService inside Robolectric as a standalone demo, not as a test. installTablet registers
 * a ToughpadApiStandIn, queues the barcode reads given in the scan property, creates the service
 * and binds it. It then says hello with protocol versions 1 to 3, invokes each call from the calls
 * property in order, printing each result or failure with its timing, and finally unbinds. Events
 * that the service posts to the client callback are printed as they arrive.
 */
package jp.co.galmemex.biz.util.poweruptool.panasonicpoweruptool;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.zennolor.toughpad.android.contract.IToughpadApi;
import com.zennolor.toughpad.android.service.ToughpadApiStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.IExternalService;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.IExternalServiceClientCallback;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.EventInfo;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.HelloRequest;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.HelloResult;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.InvokeResult;

/**
 * Starts MainService as Android (here Robolectric) and a client app would: the tablet API
 * stand-in answers ToughpadApi's bind, the client binds MainService, says hello, invokes each
 * call given and unbinds. Not a test: the README's start command runs it.
 * -Dscan=symbology:text,... queues reads in the stand-in;
 * -Dcalls="name [json]; ..." lists the calls.
 */
@RunWith(RobolectricTestRunner.class)
public class MainServiceExample {

    /** Registers the stand-in as the service that ToughpadApi binds. */
    public static ToughpadApiStandIn installTablet() {
        // The version is 2, and the two names become the device names of the one barcode reader
        // and the one smart card reader.
        ToughpadApiStandIn tablet = new ToughpadApiStandIn(2, "BarcodeReader", "SmartCardReader");
        // The action and package must match what ToughpadApi binds, so that its bindService
        // resolves to this tablet object.
        Intent apiIntent = new Intent(IToughpadApi.class.getName())
                .setPackage("com.zennolor.toughpad.android.service");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                apiIntent,
                new ComponentName("com.zennolor.toughpad.android.service", "ToughpadApiService"),
                tablet);
        return tablet;
    }

    @Test
    public void run() throws Exception {
        ToughpadApiStandIn tablet = installTablet();
        // Each entry is "symbology:text", split at the first colon, so "qrcode:A:B" queues
        // symbology "qrcode" with text "A:B". An entry with no colon, or with a colon first, is
        // skipped, and so is the single empty entry produced when the property is unset.
        for (String read : System.getProperty("scan", "").split(",")) {
            int colon = read.indexOf(':');
            if (colon > 0) tablet.barcodeReader.queueRead(read.substring(0, colon), read.substring(colon + 1));
        }

        // The service is only created here; onBind is the step that starts the tablet connection.
        MainService service = Robolectric.buildService(MainService.class).create().get();
        IExternalService binder = IExternalService.Stub.asInterface(service.onBind(new Intent()));
        // The tablet API connection arrives on the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        // The client offers protocol versions 1 to 3, and the service picks the version reported
        // back in hello.usingProtocolVersion.
        HelloRequest request = new HelloRequest();
        request.clientName = "MainServiceExample";
        request.minClientProtocolVersion = 1;
        request.maxClientProtocolVersion = 3;
        // The service fills this object in during hello.
        HelloResult hello = new HelloResult();
        binder.hello(new IExternalServiceClientCallback.Stub() {
            @Override
            public void postEvent(EventInfo eventInfo) {
                System.out.println("event " + eventInfo.name + " " + eventInfo.json);
            }
        }, request, hello);
        System.out.println("hello: protocol version " + hello.usingProtocolVersion + ", service " + hello.serviceName);

        // Each call has the form "name [json]" and calls are separated by semicolons. For example,
        // "setUserDefineKey [1001,2]" gives the name setUserDefineKey and the parameters
        // "[1001,2]", while a bare name gets "[]". The default scans once with the argument 1000.
        for (String call : System.getProperty("calls", "startScanBarcode [1000]").split(";")) {
            call = call.trim();
            if (call.isEmpty()) continue;
            int space = call.indexOf(' ');
            String name = space < 0 ? call : call.substring(0, space);
            String parameters = space < 0 ? "[]" : call.substring(space + 1).trim();
            long start = System.currentTimeMillis();
            // A null exceptionClassName means success; otherwise the class name and message
            // describe the failure.
            InvokeResult result = binder.invoke(name, parameters);
            System.out.println(name + " " + parameters + " -> "
                    + (result.exceptionClassName == null ? "result " + result.resultJSON
                            : "failed " + result.exceptionClassName + ": " + result.exceptionMessage)
                    + " (" + (System.currentTimeMillis() - start) + " ms)");
            // The pause gives events from the reader's delayed delivery time to print before the
            // next call starts.
            Thread.sleep(500);
        }
        // Unbinding is the step that shuts down scanning and the tablet connection.
        service.onUnbind(new Intent());
    }
}
