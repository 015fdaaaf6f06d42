/*
 * Tests MainService with every call sent through a Binder that forwards only parcels, so the AIDL
 * proxy marshals each call as if it crossed processes. setUp registers a fresh ToughpadApiStandIn
 * and creates the service. bind then takes onBind's stub and idles the main looper so the tablet
 * connection completes, and connect adds a hello for versions 1 to 3. Events the service posts go
 * into a shared queue that tests poll. tearDown unbinds if a stub is still held and destroys the
 * process-wide ToughpadApi connection so each test starts fresh.
 */
package jp.co.galmemex.biz.util.poweruptool.panasonicpoweruptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.RemoteException;

import com.zennolor.toughpad.android.api.ToughpadApi;
import com.zennolor.toughpad.android.service.ToughpadApiStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.IExternalService;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.IExternalServiceClientCallback;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.Invocable;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v1.ExternalServiceStub;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.EventInfo;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.HelloRequest;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.HelloResult;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.InvokeResult;
import jp.co.galmemex.biz.util.poweruptool.BuildConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** MainService as a client app in another process uses it: through the binder's proxy. */
@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
    /**
     * Tests queue reads on this object and check its enabled and triggerPressed flags.
     */
    private ToughpadApiStandIn tablet;
    private MainService service;
    /**
     * This is set by bind. A non-null value tells tearDown to unbind, so a test that unbinds
     * itself must reset it to null.
     */
    private ExternalServiceStub stub;
    /**
     * The callback fills this queue from the binder thread. A blocking queue lets tests wait for
     * events with poll.
     */
    private final BlockingQueue<EventInfo> events = new LinkedBlockingQueue<>();

    /** A function set whose function fails with its own exception. */
    public static class FailingFunctions {
        /**
         * Marks fail as callable by name once an instance is added to the stub's function store.
         */
        @Invocable
        public void fail() {
            // The test checks that this class and the message "boom" reach the client unchanged.
            throw new IllegalStateException("boom");
        }
    }

    /** A binder of another process: calls reach the local binder only as parcels. */
    public static IBinder remote(IBinder local) {
        // A plain Binder has no local interface attached, so asInterface returns the marshalling
        // proxy. Its transactions come here and are replayed on the real stub.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        };
    }

    /**
     * Checks the condition up to 100 times, 50 ms apart, which is about 5 seconds. A condition
     * that never holds fails the final assert instead of hanging the test.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    @Before
    public void setUp() {
        tablet = MainServiceExample.installTablet();
        // onBind is not called here, so tests can prepare files before the service starts logging.
        service = Robolectric.buildService(MainService.class).create().get();
    }

    @After
    public void tearDown() {
        if (stub != null) service.onUnbind(new Intent());
        // Runs any main-looper work that the unbind posted, before ToughpadApi is destroyed.
        shadowOf(Looper.getMainLooper()).idle();
        // ToughpadApi holds one connection per process, also for the tests after this one.
        ToughpadApi.destroy();
    }

    private IExternalService bind() {
        // The cast gives tests access to getHelloParams, getFunctionStore and postEvent.
        stub = (ExternalServiceStub) service.onBind(new Intent());
        // The tablet API connection arrives on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return IExternalService.Stub.asInterface(remote(stub));
    }

    private HelloResult hello(IExternalService binder, int min, int max, String extraJSON) throws RemoteException {
        HelloRequest request = new HelloRequest();
        request.clientName = "test";
        request.minClientProtocolVersion = min;
        request.maxClientProtocolVersion = max;
        // extraJSON is parsed by the service as a JSON array. Null and "" are accepted, but
        // malformed JSON makes hello throw.
        request.extraJSON = extraJSON;
        HelloResult result = new HelloResult();
        binder.hello(new IExternalServiceClientCallback.Stub() {
            @Override
            public void postEvent(EventInfo eventInfo) {
                events.add(eventInfo);
            }
        }, request, result);
        return result;
    }

    private IExternalService connect() throws RemoteException {
        IExternalService binder = bind();
        hello(binder, 1, 3, null);
        return binder;
    }

    /**
     * The exception message is used as the assert text, so an unexpected failure shows it.
     * resultJSON is compared as exact text, such as "null" for functions that return nothing.
     */
    private static void assertSucceeds(String resultJSON, InvokeResult result) {
        assertNull(result.exceptionMessage, result.exceptionClassName);
        assertEquals(resultJSON, result.resultJSON);
    }

    @Test
    public void helloAgreesOnVersionAndRegistersFunctions() throws Exception {
        IExternalService binder = bind();
        // Before hello no functions are registered, so the same call that later succeeds fails
        // here.
        assertNotNull(binder.invoke("systemReboot", "[]").exceptionClassName);

        HelloResult result = hello(binder, 1, 3, "[\"kept\"]");
        // A client range of 1 to 3 agrees on version 1.
        assertEquals(1, result.usingProtocolVersion);
        assertEquals(MainService.class.getName(), result.serviceName);
        assertEquals("kept", stub.getHelloParams().getString(0));
        assertSucceeds("null", binder.invoke("systemReboot", "[]"));

        // A client range of 2 to 3 gets 0 back, and hello still returns normally.
        assertEquals(0, hello(binder, 2, 3, "").usingProtocolVersion);
        // A parse failure comes back across the binder as a RuntimeException carrying the
        // service's message.
        RuntimeException refused = assertThrows(RuntimeException.class, () -> hello(binder, 1, 3, "[oops"));
        assertEquals("invalid hello request parameter JSON format.", refused.getMessage());
    }

    @Test
    public void singleScanReturnsTheReadOrNothing() throws Exception {
        IExternalService binder = connect();
        tablet.barcodeReader.queueRead("qrcode", "HELLO");
        // One single scan returns a JSON array with one object holding type, data and rawdata.
        JSONObject read = new JSONArray(binder.invoke("startScanBarcode", "[3000]").resultJSON).getJSONObject(0);
        assertEquals("17", read.getString("type"));
        assertEquals("HELLO", read.getString("data"));
        assertEquals("SEVMTE8=\n", read.getString("rawdata"));
        // A single scan disables the reader again once it has a result.
        assertFalse(tablet.barcodeReader.enabled);

        long start = System.currentTimeMillis();
        // With nothing queued the scan waits out the full argument in milliseconds, here 300, and
        // returns an empty array.
        assertSucceeds("[]", binder.invoke("startScanBarcode", "[300]"));
        assertTrue(System.currentTimeMillis() - start >= 300);
    }

    @Test
    public void continuousScanPostsEachNewReadUntilStopped() throws Exception {
        IExternalService binder = connect();
        tablet.barcodeReader.queueRead("qrcode", "A");
        tablet.barcodeReader.queueRead("qrcode", "A");
        tablet.barcodeReader.queueRead("ean13", "4901234567894");
        // The call returns at once; reads arrive later as ReadBarcode events.
        assertSucceeds("null", binder.invoke("startScanBarcodeContinuous", "[0]"));

        EventInfo first = events.poll(5, TimeUnit.SECONDS);
        assertEquals("ReadBarcode", first.name);
        assertEquals("A", new JSONObject(first.json).getString("data"));
        // The repeated "A" produced no second event, so the next event is the EAN-13 read.
        JSONObject second = new JSONObject(events.poll(5, TimeUnit.SECONDS).json);
        assertEquals("1", second.getString("type"));
        assertEquals("4901234567894", second.getString("data"));

        assertSucceeds("null", binder.invoke("stopScanBarcode", "[]"));
        assertFalse(tablet.barcodeReader.enabled);
        // No events may arrive after stopScanBarcode has returned.
        assertTrue(events.isEmpty());
    }

    @Test
    public void continuousScanPressesTheTriggerAgainAfterAMinuteWithoutReads() throws Exception {
        IExternalService binder = connect();
        binder.invoke("startScanBarcodeContinuous", "[0]");
        // The first press finds the queue empty and delivers nothing.
        await(() -> tablet.barcodeReader.triggerPressed);
        tablet.barcodeReader.queueRead("qrcode", "LATE");
        // The read queued after the first press is delivered only on a later press. Waiting 65
        // seconds allows for the one-minute re-press plus delivery time.
        EventInfo late = events.poll(65, TimeUnit.SECONDS);
        assertEquals("LATE", new JSONObject(late.json).getString("data"));
        binder.invoke("stopScanBarcode", "[]");
    }

    @Test
    public void continuousScanThreadEndsWhenStoppedOrDisconnectedBeforeItRuns() throws Exception {
        connect();
        // The fields are read by reflection to drive the barcode manager directly, without the
        // binder.
        HardwareController controller = ReflectionHelpers.getField(service, "mController");
        BizBarcodeManager manager = ReflectionHelpers.getField(controller, "m_bm");
        // The scan thread takes the manager's lock to log before it sets itself up.
        synchronized (manager) {
            // Holding the manager's lock keeps the new thread blocked, so the stop happens before
            // the thread sets itself up.
            manager.startScanBarcodeContinuous(null, 0);
            manager.stopScanBarcode();
        }
        // The thread gets time to take the lock, see that it was stopped and end.
        Thread.sleep(500);
        assertNull(manager.m_thread);
        assertFalse(tablet.barcodeReader.enabled);

        synchronized (manager) {
            manager.startScanBarcodeContinuous(null, 0);
            // This simulates the tablet API connection dropping while the new scan thread is still
            // blocked.
            shadowOf(service.getApplication()).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        }
        Thread.sleep(500);
        Thread left = manager.m_thread;
        // A thread left here would hold every later stopScanBarcode, the teardown's too.
        manager.m_thread = null;
        assertNull(left);
    }

    @Test
    public void negativeIntervalIsClampedAndStillPostsEvents() throws Exception {
        IExternalService binder = connect();
        tablet.barcodeReader.queueRead("qrcode", "A");
        // A negative interval such as -5 is still accepted, and reads keep being posted.
        binder.invoke("startScanBarcodeContinuous", "[-5]");
        assertNotNull(events.poll(5, TimeUnit.SECONDS));
        binder.invoke("stopScanBarcode", "[]");
    }

    @Test
    public void keyAndNotificationSettingsReturnTheControllersAnswers() throws Exception {
        IExternalService binder = connect();
        // Each answer arrives as JSON text: -1 and false for the getters and setUserDefineKey, and
        // null for the setters that return nothing.
        assertSucceeds("-1", binder.invoke("getUserDefineKey", "[1001]"));
        assertSucceeds("false", binder.invoke("setUserDefineKey", "[1001,2]"));
        assertSucceeds("false", binder.invoke("getNotificationBuzzer", "[1]"));
        assertSucceeds("false", binder.invoke("getNotificationVibrator", "[1]"));
        assertSucceeds("null", binder.invoke("setNotificationBuzzer", "[1,true]"));
        assertSucceeds("null", binder.invoke("setNotificationVibrator", "[1,false]"));
    }

    @Test
    public void powerFunctionsAreCallable() throws Exception {
        IExternalService binder = connect();
        assertSucceeds("null", binder.invoke("systemShutdown", "[]"));
        assertSucceeds("null", binder.invoke("systemReboot", "[]"));
        // The Robolectric power manager records each reboot request, and exactly one is expected.
        assertEquals(1, shadowOf(service.getSystemService(PowerManager.class)).getRebootReasons().size());
        Intent shutdown = shadowOf(service.getApplication()).getNextStartedActivity();
        assertEquals("com.android.internal.intent.action.REQUEST_SHUTDOWN", shutdown.getAction());
        // The extra defaults to true here, so false proves the service set it explicitly.
        assertFalse(shutdown.getBooleanExtra("android.intent.extra.KEY_CONFIRM", true));
    }

    @Test
    public void callErrorsAreReportedOrThrown() throws Exception {
        IExternalService binder = connect();
        // An unknown name is reported inside InvokeResult, and its message contains the name.
        InvokeResult unknown = binder.invoke("noSuchFunction", "[]");
        assertNotNull(unknown.exceptionClassName);
        assertTrue(unknown.exceptionMessage.contains("noSuchFunction"));
        // A null name or parameters that are not an array make invoke itself throw across the
        // binder.
        assertThrows(RuntimeException.class, () -> binder.invoke(null, "[]"));
        assertThrows(RuntimeException.class, () -> binder.invoke("systemReboot", "{}"));
    }

    @Test
    public void functionFailuresReachTheClientAsThemselves() throws Exception {
        IExternalService binder = connect();
        // Functions added after hello can be invoked too.
        stub.getFunctionStore().add(new FailingFunctions());
        InvokeResult failed = binder.invoke("fail", "[]");
        assertEquals(IllegalStateException.class.getName(), failed.exceptionClassName);
        assertEquals("boom", failed.exceptionMessage);
        // A string where a boolean is expected fails with JSONException, and an extra argument
        // fails with IllegalArgumentException.
        assertEquals(JSONException.class.getName(),
                binder.invoke("setNotificationBuzzer", "[1,\"loud\"]").exceptionClassName);
        assertEquals(IllegalArgumentException.class.getName(),
                binder.invoke("systemReboot", "[1]").exceptionClassName);
    }

    @Test
    public void unbindStopsEverything() throws Exception {
        IExternalService binder = connect();
        binder.invoke("startScanBarcodeContinuous", "[0]");
        await(() -> tablet.barcodeReader.triggerPressed);

        service.onUnbind(new Intent());
        // Once unbound, the stub has no client to post to and returns false.
        assertFalse(stub.postEvent(new EventInfo("ReadBarcode", "{}")));
        assertFalse(tablet.barcodeReader.enabled);
        assertFalse(ToughpadApi.isAlreadyInitialized());
        // The service is already unbound, so tearDown must not unbind again.
        stub = null;
    }

    @Test
    public void deviceControlLogIsWrittenAndOldFilesPruned() throws Exception {
        File documents = service.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        assertTrue(documents.getPath().contains(BuildConfig.APPLICATION_ID));
        // The settings file turns device-control logging on and keeps at most 3 log files.
        Files.write(new File(documents, "DeviceControlExtensionPanasoicFZN1.ini").toPath(),
                "DeviceControlExtensionLog:1\nLogFileCountMax:3\n".getBytes(StandardCharsets.UTF_8));
        File logs = new File(documents, "logs");
        logs.mkdirs();
        // Four old files are created, named so that sorting puts indexes 0 to 3 in order.
        for (int i = 0; i < 4; i++) new File(logs, "log_20200101_00000" + i + "_000.log").createNewFile();

        bind();
        String[] kept = logs.list();
        Arrays.sort(kept);
        // Four old files plus the new one make 5, and the limit is 3. The two oldest names, 000000
        // and 000001, are therefore pruned.
        assertEquals(Arrays.asList("log_20200101_000002_000.log", "log_20200101_000003_000.log"),
                Arrays.asList(kept).subList(0, 2));
        assertEquals(3, kept.length);
        // The third name in sort order is the file that bind just wrote.
        String log = new String(Files.readAllBytes(new File(logs, kept[2]).toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("call ToughpadApi.initialize"));
    }

    @Test
    public void deviceControlLogGoesBesideAPlainFileNamedLogs() throws Exception {
        File documents = service.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        Files.write(new File(documents, "DeviceControlExtensionPanasoicFZN1.ini").toPath(),
                "DeviceControlExtensionLog:1\n".getBytes(StandardCharsets.UTF_8));
        // A plain file named "logs" blocks the directory, so the log goes to "logs_1" instead.
        new File(documents, "logs").createNewFile();

        bind();
        assertEquals(1, new File(documents, "logs_1").list().length);
    }

    @Test
    public void deviceIdIsTheSerial() throws Exception {
        // Build.SERIAL is final, so it is set by reflection before the controller reads it.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "FZN1-0001");
        HardwareController controller = new HardwareController(service);
        // Lets this second controller's tablet connection complete on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("FZN1-0001", controller.getID());
        controller.finalizeController();
    }

    @Test
    public void symbologyNamesMapToBarcodeTypes() {
        assertEquals(26, BizBarcodeManager.convertAimToBarcodeType("datamatrix"));
        assertEquals(21, BizBarcodeManager.convertAimToBarcodeType("ccb-gs1"));
        // A symbology name with no mapping gives -1.
        assertEquals(-1, BizBarcodeManager.convertAimToBarcodeType("unknown"));
    }
}
