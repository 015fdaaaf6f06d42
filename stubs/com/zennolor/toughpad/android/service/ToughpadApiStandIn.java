/*
 * STAND-IN for the tablet's Toughpad API service (package com.zennolor.toughpad.android.service).
 * The real service is a device program that cannot run here. This plain stand-in answers each
 * call that the project makes, from the state that its user sets; it is compiled into the test
 * class path only, never into the app.
 */
package com.zennolor.toughpad.android.service;

import android.os.IBinder;
import android.os.RemoteException;

import com.zennolor.toughpad.android.api.barcode.BarcodeData;
import com.zennolor.toughpad.android.api.barcode.BarcodeException;
import com.zennolor.toughpad.android.api.smartcard.SmartCardException;
import com.zennolor.toughpad.android.api.smartcard.SmartCardNotPresentException;
import com.zennolor.toughpad.android.contract.CheckedExceptionWrapper;
import com.zennolor.toughpad.android.contract.IAppButtonManager;
import com.zennolor.toughpad.android.contract.IBarcodeListener;
import com.zennolor.toughpad.android.contract.IBarcodeReader;
import com.zennolor.toughpad.android.contract.IBarcodeReaderManager;
import com.zennolor.toughpad.android.contract.ISmartCardReader;
import com.zennolor.toughpad.android.contract.ISmartCardReaderManager;
import com.zennolor.toughpad.android.contract.IToughpadApi;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** The API service: one app-button manager, one barcode reader and one smart card reader. */
public class ToughpadApiStandIn extends IToughpadApi.Stub {
    private final int version;
    public final AppButtons appButtons = new AppButtons();
    public final BarcodeReaderStandIn barcodeReader;
    public final SmartCardReaderStandIn smartCardReader;

    public ToughpadApiStandIn(int version, String barcodeReaderName, String smartCardReaderName) {
        this.version = version;
        this.barcodeReader = new BarcodeReaderStandIn(barcodeReaderName);
        this.smartCardReader = new SmartCardReaderStandIn(smartCardReaderName);
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public IAppButtonManager getAppButtonManager() {
        return appButtons;
    }

    @Override
    public ISmartCardReaderManager getSmartCardReaderManager() {
        return new ISmartCardReaderManager.Stub() {
            @Override
            public List<IBinder> getSmartCardReaders() {
                return Collections.singletonList(smartCardReader.asBinder());
            }
        };
    }

    @Override
    public IBarcodeReaderManager getBarcodeReaderManager() {
        return new IBarcodeReaderManager.Stub() {
            @Override
            public List<IBinder> getBarcodeReaders() {
                return Collections.singletonList(barcodeReader.asBinder());
            }
        };
    }

    /** Buttons that are available, and whether button control is held, as the user sets them. */
    public static class AppButtons extends IAppButtonManager.Stub {
        public final Set<Integer> availableButtons = new CopyOnWriteArraySet<>();
        public volatile boolean buttonControl;

        @Override
        public boolean isButtonAvailable(int button) {
            return availableButtons.contains(button);
        }

        @Override
        public boolean hasButtonControl() {
            return buttonControl;
        }
    }

    /**
     * A barcode reader: each press of the trigger while enabled hands the next queued read to the
     * listeners a moment after the press returns, as the device decodes and then calls one-way.
     */
    public static class BarcodeReaderStandIn extends IBarcodeReader.Stub {
        private final String name;
        private final ConcurrentLinkedQueue<BarcodeData> queuedReads = new ConcurrentLinkedQueue<>();
        private final List<IBarcodeListener> listeners = new CopyOnWriteArrayList<>();
        /** How long the reader takes to decode a barcode after the trigger is pressed. */
        private static final long DECODE_MS = 50;
        private final ScheduledExecutorService delivery = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "barcode reader stand-in");
            thread.setDaemon(true);
            return thread;
        });
        public volatile boolean enabled;
        public volatile boolean triggerPressed;
        public volatile int barcodeType;

        BarcodeReaderStandIn(String name) {
            this.name = name;
        }

        /** Queues a read that a later trigger press delivers. */
        public void queueRead(String symbology, String text) {
            queuedReads.add(new BarcodeData(symbology, text));
        }

        @Override
        public String getDeviceName() {
            return name;
        }

        @Override
        public void enable(long timeoutMs) {
            enabled = true;
        }

        @Override
        public void disable() {
            enabled = false;
        }

        @Override
        public void addBarcodeListener(IBarcodeListener listener) {
            listeners.add(listener);
        }

        @Override
        public void pressSoftwareTrigger(boolean pressed) {
            if (!enabled) {
                throw CheckedExceptionWrapper.wrapException(new BarcodeException("reader is disabled"));
            }
            triggerPressed = pressed;
            BarcodeData read = pressed ? queuedReads.poll() : null;
            if (read == null) return;
            delivery.schedule(() -> {
                for (IBarcodeListener listener : listeners) {
                    try {
                        listener.onRead(this, read);
                    } catch (RemoteException e) {
                        throw new RuntimeException(e);
                    }
                }
            }, DECODE_MS, TimeUnit.MILLISECONDS);
        }

        @Override
        public int getBarcodeType() {
            return barcodeType;
        }
    }

    /** A smart card reader, with a card that the user inserts or removes. */
    public static class SmartCardReaderStandIn extends ISmartCardReader.Stub {
        private final String name;
        private volatile byte[] cardAtr;
        private volatile byte[] cardAnswer;
        private volatile boolean enabled;
        private volatile String protocol;
        private volatile boolean connected;
        public volatile boolean exclusive;

        SmartCardReaderStandIn(String name) {
            this.name = name;
        }

        /** Inserts a card with its ATR and its answer to a command; null ATR removes the card. */
        public void insertCard(byte[] atr, byte[] answer) {
            cardAtr = atr;
            cardAnswer = answer;
            connected = false;
        }

        @Override
        public byte[] connect(String protocol) {
            if (!enabled) {
                throw CheckedExceptionWrapper.wrapException(new SmartCardException("reader is disabled"));
            }
            if (cardAtr == null) {
                throw CheckedExceptionWrapper.wrapException(new SmartCardNotPresentException("no card in " + name));
            }
            this.protocol = protocol;
            connected = true;
            return cardAtr;
        }

        @Override
        public void disconnect(boolean reset) {
            requireConnected();
            connected = false;
        }

        @Override
        public boolean isCardPresent() {
            return cardAtr != null;
        }

        @Override
        public String getProtocol() {
            return protocol;
        }

        @Override
        public byte[] transmit(byte[] sendBuffer) {
            requireConnected();
            return cardAnswer;
        }

        @Override
        public void beginExclusive() {
            requireConnected();
            exclusive = true;
        }

        @Override
        public void endExclusive() {
            exclusive = false;
        }

        @Override
        public void enable() {
            enabled = true;
        }

        @Override
        public void disable() {
            enabled = false;
            connected = false;
        }

        @Override
        public String getReaderName() {
            return name;
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        private void requireConnected() {
            if (!connected) {
                throw CheckedExceptionWrapper.wrapException(new SmartCardException("card is not connected"));
            }
        }
    }
}
