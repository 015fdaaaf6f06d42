/*
 * Robolectric tests that drive the tablet API client through its static entry points against a
 * service installed by MainServiceExample.installTablet. setUp calls initialize, but connection
 * callbacks arrive only after the main looper is idled, which is what connect does; the listener
 * then queues the reported server version. Tests change the installed service's state (available
 * buttons, an inserted card, queued barcode reads) and check that the client reports it. tearDown
 * idles the looper before destroy, so pending main-thread work runs first. Two tests exercise
 * contract classes directly: a barcode listener stub reached through a binder, and
 * checked-exception wrapping.
 */
package com.zennolor.toughpad.android.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zennolor.toughpad.android.api.appbtn.AppButtonManager;
import com.zennolor.toughpad.android.api.barcode.BarcodeData;
import com.zennolor.toughpad.android.api.barcode.BarcodeException;
import com.zennolor.toughpad.android.api.barcode.BarcodeListener;
import com.zennolor.toughpad.android.api.barcode.BarcodeReader;
import com.zennolor.toughpad.android.api.barcode.BarcodeReaderManager;
import com.zennolor.toughpad.android.api.smartcard.SmartCardException;
import com.zennolor.toughpad.android.api.smartcard.SmartCardNotPresentException;
import com.zennolor.toughpad.android.api.smartcard.SmartCardReader;
import com.zennolor.toughpad.android.api.smartcard.SmartCardReaderManager;
import com.zennolor.toughpad.android.contract.CheckedExceptionWrapper;
import com.zennolor.toughpad.android.contract.IBarcodeListener;
import com.zennolor.toughpad.android.contract.IBarcodeReader;
import com.zennolor.toughpad.android.service.ToughpadApiStandIn;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.co.galmemex.biz.util.poweruptool.panasonicpoweruptool.MainServiceExample;
import jp.co.galmemex.biz.util.poweruptool.panasonicpoweruptool.MainServiceTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The tablet API client library, called as its callers do, with the stand-in service bound. */
@RunWith(RobolectricTestRunner.class)
public class ToughpadApiTest {
    /**
     * Service state that tests mutate to set up what the client will be told.
     */
    private ToughpadApiStandIn tablet;
    /**
     * Server versions from onApiConnected, in arrival order; an empty queue means no connection
     * has been reported.
     */
    private final BlockingQueue<Integer> connected = new LinkedBlockingQueue<>();
    private final ToughpadApiListener listener = new ToughpadApiListener() {
        @Override
        public void onApiConnected(int serverVersion) {
            connected.add(serverVersion);
        }

        @Override
        public void onApiDisconnected() {
        }
    };

    @Before
    public void setUp() {
        tablet = MainServiceExample.installTablet();
        // Only starts the connection; nothing reaches the listener until the main looper runs.
        ToughpadApi.initialize(RuntimeEnvironment.getApplication(), listener);
    }

    @After
    public void tearDown() {
        // Drains queued main-thread work first, so destroy runs after any pending callbacks.
        shadowOf(Looper.getMainLooper()).idle();
        ToughpadApi.destroy();
    }

    private void connect() {
        // Idling the main looper delivers the bind and the onApiConnected callback.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectionReportsTheServiceVersion() {
        // Before the connection completes, the API object is unavailable, yet a second initialize
        // is already rejected, so initialize counts as done once called, not once connected.
        assertThrows(RuntimeException.class, ToughpadApi::getToughpadApi);
        assertThrows(IllegalStateException.class,
                () -> ToughpadApi.initialize(RuntimeEnvironment.getApplication(), listener));

        connect();
        // The installed service reports version 2, both through the listener and through
        // getServerVersion.
        assertEquals(Integer.valueOf(2), connected.poll());
        assertEquals(2, ToughpadApi.getServerVersion());
        assertTrue(ToughpadApi.isAlreadyInitialized());
        assertThrows(IllegalStateException.class,
                () -> ToughpadApi.initialize(RuntimeEnvironment.getApplication(), listener));
        // destroy clears the initialized state, and tearDown calls it again afterwards, so a
        // second call must not throw.
        ToughpadApi.destroy();
        assertFalse(ToughpadApi.isAlreadyInitialized());
    }

    @Test
    public void appButtonsAnswerAsTheServiceSays() {
        connect();
        // Only A2 is made available, so A1 must report false.
        tablet.appButtons.availableButtons.add(AppButtonManager.BUTTON_A2);
        tablet.appButtons.buttonControl = true;
        assertTrue(AppButtonManager.isButtonAvailable(AppButtonManager.BUTTON_A2));
        assertFalse(AppButtonManager.isButtonAvailable(AppButtonManager.BUTTON_A1));
        assertTrue(AppButtonManager.hasButtonControl());
    }

    @Test
    public void smartCardConnectsAndTransmits() throws Exception {
        connect();
        SmartCardReader reader = SmartCardReaderManager.getSmartCardReaders().get(0);
        assertEquals("SmartCardReader", reader.getReaderName());
        // A reader that was never enabled rejects connect with SmartCardException, a second enable
        // throws IllegalStateException, and with no card inserted connect throws the more specific
        // SmartCardNotPresentException.
        assertThrows(SmartCardException.class, () -> reader.connect("T=1"));
        reader.enable();
        assertThrows(IllegalStateException.class, reader::enable);
        assertThrows(SmartCardNotPresentException.class, () -> reader.connect("T=1"));

        // Arbitrary byte patterns that the service returns unchanged: the ATR from connect and the
        // answer from transmit.
        byte[] atr = {0x3b, 0x02, 0x14, 0x50};
        byte[] answer = {0x61, 0x10, (byte) 0x90, 0x00};
        tablet.smartCardReader.insertCard(atr, answer);
        assertTrue(reader.isCardPresent());
        // A card that is present but not yet connected still rejects transmit.
        assertThrows(SmartCardException.class, () -> reader.transmit(new byte[] {0x00, (byte) 0xa4}));
        assertArrayEquals(atr, reader.connect("T=1"));
        assertEquals("T=1", reader.getProtocol());
        assertArrayEquals(answer, reader.transmit(new byte[] {0x00, (byte) 0xa4}));
    }

    @Test
    public void barcodeReadsReachTheListenerOnce() throws Exception {
        connect();
        BarcodeReader reader = BarcodeReaderManager.getBarcodeReaders().get(0);
        assertEquals("BarcodeReader", reader.getDeviceName());
        BlockingQueue<BarcodeData> reads = new LinkedBlockingQueue<>();
        BarcodeListener barcodeListener = (from, data) -> {
            assertSame(reader, from);
            reads.add(data);
        };
        // Registering the same listener twice must still give one delivery per read, which the
        // empty poll after the first read checks.
        reader.addBarcodeListener(barcodeListener);
        reader.addBarcodeListener(barcodeListener);
        reader.enable(1000);
        // The read is staged before the trigger, and pressSoftwareTrigger makes the service
        // deliver the queued symbology and text.
        tablet.barcodeReader.queueRead("qrcode", "HELLO");
        reader.pressSoftwareTrigger(true);
        // Polling with a timeout allows delivery to happen asynchronously.
        BarcodeData read = reads.poll(5, TimeUnit.SECONDS);
        assertEquals("qrcode", read.getSymbology());
        assertEquals("HELLO", read.getTextData());
        // A second read within 300 ms would mean the duplicate registration received the read
        // twice.
        assertNull(reads.poll(300, TimeUnit.MILLISECONDS));

        reader.disable();
        // After disable, the trigger is rejected with BarcodeException.
        assertThrows(BarcodeException.class, () -> reader.pressSoftwareTrigger(true));
    }

    @Test
    public void barcodeReadCrossesTheListenerBinderAsAParcel() throws Exception {
        BlockingQueue<BarcodeData> reads = new LinkedBlockingQueue<>();
        IBarcodeListener.Stub local = new IBarcodeListener.Stub() {
            @Override
            public void onRead(IBarcodeReader reader, BarcodeData data) {
                reads.add(data);
            }
        };
        // The listener is reached through the binder that MainServiceTest.remote returns for the
        // local stub, with null as the reader, and the data must arrive with its symbology and
        // text unchanged.
        IBarcodeListener.Stub.asInterface(MainServiceTest.remote(local))
                .onRead(null, new BarcodeData("ean13", "4901234567894"));
        // A poll without a timeout means the read must already be queued by the time onRead
        // returns.
        BarcodeData read = reads.poll();
        assertEquals("ean13", read.getSymbology());
        assertEquals("4901234567894", read.getTextData());
    }

    @Test
    public void checkedExceptionsAreResolvedByTheTypeTheyName() throws Exception {
        // wrapException turns the checked exception into an IllegalStateException, and
        // resolveException rethrows it as the named type, with its message kept.
        IllegalStateException wrapped = CheckedExceptionWrapper.wrapException(new SmartCardException("gone"));
        SmartCardException resolved = assertThrows(SmartCardException.class,
                () -> CheckedExceptionWrapper.resolveException(wrapped, SmartCardException.class));
        assertEquals("gone", resolved.getMessage());
        assertThrows(SmartCardException.class,
                () -> CheckedExceptionWrapper.resolveExceptionAlways(wrapped, SmartCardException.class));

        // Naming a different type gives false instead of throwing, while resolveExceptionAlways
        // rethrows an exception that wraps nothing as the same instance.
        assertFalse(CheckedExceptionWrapper.resolveException(wrapped, SmartCardNotPresentException.class));
        IllegalStateException other = new IllegalStateException("other");
        assertSame(other, assertThrows(IllegalStateException.class,
                () -> CheckedExceptionWrapper.resolveExceptionAlways(other, SmartCardException.class)));
    }
}
