/*
 * Drives a hardware barcode reader through ToughpadApi and reports each read as a pair of a
 * numeric symbology code and the UTF-8 bytes of the text. The constructor opens optional file
 * logging and calls ToughpadApi.initialize. onApiConnected later publishes the reader list under
 * mReaderLock, and both start methods wait on that lock for up to 5 seconds before using the first
 * reader. startScanBarcode blocks its caller until a read or a timeout and leaves the result for
 * getLastReadData, while startScanBarcodeContinuous runs a worker thread that presses the trigger
 * again after each read and hands results to the registered BizBarcodeManagerListener. onRead
 * reaches both waiting loops only through shared fields such as m_getdata, m_totaltime, m_outtype
 * and m_rawout, and finalizeBarcodeManager stops scanning, disables the reader, destroys the API
 * and closes the log.
 */
package jp.co.galmemex.biz.util.poweruptool.panasonicpoweruptool;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Pair;

import com.zennolor.toughpad.android.api.ToughpadApi;
import com.zennolor.toughpad.android.api.ToughpadApiListener;
import com.zennolor.toughpad.android.api.barcode.BarcodeData;
import com.zennolor.toughpad.android.api.barcode.BarcodeException;
import com.zennolor.toughpad.android.api.barcode.BarcodeListener;
import com.zennolor.toughpad.android.api.barcode.BarcodeReader;
import com.zennolor.toughpad.android.api.barcode.BarcodeReaderManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventListener;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class BizBarcodeManager implements ToughpadApiListener, BarcodeListener {
    EnableReaderTask enableReaderTask;
    /**
     * Guards the hand-off of readers; the notify in onApiConnected wakes the 100 ms waits in both
     * start methods early.
     */
    private Object mReaderLock = new Object();//ToughpadApiコールバック内でロックするためのオブジェクト

    /**
     * Holds the continuous worker while it runs and is cleared when it ends; a worker exits at
     * once while this is set, and stopScanBarcode polls it to learn that the worker has finished.
     */
    public Thread m_thread;

    private int m_barcodeType;
    private String m_outtype;
    private String m_bartxt;
    private byte[] m_rawout;
    private BarcodeReaderManager m_barcodeManager = null;
    /**
     * Bytes of the last read delivered while m_sameInterval is 0, compared with each new read to
     * drop repeats; seeded by initScanner.
     */
    private byte[] m_oldrawData;
    /**
     * Set to 1 by the continuous worker; results reach the listener only while it is 1.
     */
    private int m_scantype;
    /**
     * Milliseconds spent so far in the single-scan wait; onRead sets it to m_timeoutMs so that
     * loop sees its limit reached.
     */
    private int m_totaltime;
    private int m_timeoutMs;
    /**
     * Replaced by a new list at the start of each single scan and each continuous pass, so it
     * holds at most one pair (the latest read) or is empty when nothing was read.
     */
    private ArrayList<Pair<Integer, byte[]>> m_data;
    /**
     * Static, so shared by every instance: m_scanend asks the continuous worker to stop, and
     * m_getdata, set by onRead or by the stop path, ends the worker's wait for data.
     */
    private static boolean m_scanend;
    private static boolean m_getdata;
    /**
     * Pause after each continuous read in units of 100 ms; 0 also turns on suppression of a read
     * whose bytes equal the last delivered one, and a negative value delivers nothing to the
     * listener.
     */
    private int m_sameInterval;
    private final int INTERVAL_SCAN = 100;//スキャン間隔(msec)

    private BizBarcodeManagerListener m_listener = null;


    LogClass mLogClass = null;

    /**
     * Logging is opened first so the later steps can be logged. initDevice stores the current
     * m_barcodeManager field and seeds m_oldrawData. ToughpadApi.initialize registers this object
     * as the listener, and the reader list only arrives later in onApiConnected, so it may not be
     * ready when the constructor returns.
     */
    public BizBarcodeManager(Context context){
        LogOpen(context);

        readers = null;
        selectedReader = null;
        enableReaderTask = new EnableReaderTask(new WeakReference<>(this));
        initDevice(m_barcodeManager);
        WriteLogD("DeviceControl", "call ToughpadApi.initialize");
        ToughpadApi.initialize(context, this);
        WriteLogD("DeviceControl", "return ToughpadApi.initialize");
    }

    @Override
    public void onApiConnected(int resultCode) {
        WriteLogV("DeviceControl", "onAptConnected in");
        synchronized( mReaderLock ) {
            // Fetched under the lock so a start method waiting on mReaderLock sees the list once
            // the notify below wakes it.
            readers = BarcodeReaderManager.getBarcodeReaders();
            List<String> list = new ArrayList<String>();
            for(BarcodeReader reader : readers) list.add(reader.getDeviceName());
            mReaderLock.notify();
        }
        WriteLogV("DeviceControl", "onAptConnected out");
    }

    // 【BarcodeListener】
    @Override
    public void onRead( BarcodeReader reader, BarcodeData data ) {
        convertAimToBarcodeType(data.getSymbology());
        // If this arrives during the single-scan sleep, the following += 100 passes the limit, so
        // the trigger is released and the reader disabled. If it arrives after that check, the
        // loop head ends the wait directly.
        m_totaltime = m_timeoutMs;
        m_outtype = data.getSymbology();
        m_bartxt = data.getTextData();
        try {
            // Listeners and getLastReadData receive these UTF-8 bytes of the decoded text.
            m_rawout = m_bartxt.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // An unlisted symbology name gives -1, while for example "code128" gives 11.
        m_barcodeType = BizBarcodeManager.convertAimToBarcodeType(m_outtype);
        // Set after the result fields are filled, so the continuous worker that polls this flag
        // finds them ready when its wait ends.
        m_getdata = true;
    }

    @Override
    public void onApiDisconnected() {
        // With readers cleared, a later start method waits and then throws, and a worker that has
        // not yet picked a reader logs and exits.
        synchronized( mReaderLock ) {
            readers = null;
        }
    }

    /**
     * Receives each continuous-mode result as (type code from convertAimToBarcodeType, UTF-8 text
     * bytes), called on the worker thread rather than on the caller's thread.
     */
    public interface BizBarcodeManagerListener {
        void onData(Pair<Integer, byte[]> nBarcode);
    }
    public interface OnScanListener extends EventListener {
        void onFinished();
    }


    private List<BarcodeReader> readers = null;
    private BarcodeReader selectedReader = null;

    /**
     * AsyncTask that enables only the first reader passed in, with a 10000 ms timeout, and
     * attaches readListener. doInBackground yields true on success and false when either call
     * throws BarcodeException or TimeoutException.
     */
    private static class EnableReaderTask extends AsyncTask<BarcodeReader, Void, Boolean> {
        private WeakReference<BizBarcodeManager> managerWeakReference;
        private BarcodeListener readListener;
        EnableReaderTask(WeakReference<BizBarcodeManager> dc)
        {
            managerWeakReference = dc;
        }
        @Override
        protected Boolean doInBackground(BarcodeReader... barcodeReaders) {
            boolean result = true;

            try {
                barcodeReaders[0].enable(10000);
                barcodeReaders[0].addBarcodeListener(readListener);
            }
            catch (BarcodeException e) {

                result = false;
            }
            catch (TimeoutException e) {

                result = false;
            }

            return result;
        }
    }

    private void initScanner()
    {
        //スキャナの初期化処理

        try {
            // Seeds the duplicate baseline, so the first continuous read with m_sameInterval 0 is
            // compared against these fixed bytes rather than against null.
            m_oldrawData = "fast-sample".getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void initDevice(BarcodeReaderManager readerManager)
    {
        // Stores the manager reference, then resets the duplicate baseline through initScanner.
        m_barcodeManager = readerManager;
        initScanner();
    }

    private void onBarcodeEnabled() {
        selectedReader.getBarcodeType();
    }

    private void onBarcodeDisabled() {
    }

    /**
     * Blocks the calling thread for the whole scan. Example: timeoutMsec 3000 gives up to 30
     * sleeps of 100 ms, and 25000 is clamped to 10000, giving up to 100 sleeps. A zero or negative
     * timeout makes the loop head break at once, so the call returns right after pressing the
     * trigger.
     */
    public void startScanBarcode(final BarcodeReaderManager barcodeManager, int timeoutMsec) {
        // listen for barcode scans.

        int nWaitMax = 50; //100msX50=5sec
        WriteLogV("DeviceControl", "startScanBarcode in");

        // Results from any earlier scan are discarded here; "-1" marks that no read has arrived
        // yet.
        m_data = new ArrayList<Pair<Integer, byte[]>>();
        m_totaltime = 0;
        m_timeoutMs = timeoutMsec;
        m_outtype = "-1";
        m_rawout = "".getBytes();

        synchronized( mReaderLock ) {
            // Waits in 100 ms steps, at most 50 of them (about 5 s), for onApiConnected; an
            // interrupt retries without counting. If readers is still null, a RuntimeException is
            // thrown.
            while( readers == null ) {
                try { mReaderLock.wait(100);} catch (InterruptedException e) { continue; }
                if( --nWaitMax <= 0 ) break;
            }
            if( readers == null ) throw new RuntimeException("ライブラリの初期化に失敗しました。");
            // Only the first reader is used; an empty list makes get(0) throw
            // IndexOutOfBoundsException.
            selectedReader = readers.get(0);
        }

        // Caps both the enable timeout and the scan wait at 10000 ms.
        if (m_timeoutMs > 10000)
        {
            m_timeoutMs = 10000;
        }

        // Enable and listener failures are only logged; the trigger press and the wait still
        // follow.
        try {
            WriteLogD("DeviceControl", "call BarcodeReader.enable");
            selectedReader.enable(m_timeoutMs);
            WriteLogD("DeviceControl", "return BarcodeReader.enable");
            WriteLogD("DeviceControl", "call BarcodeReader.addBarcodeListener");
            selectedReader.addBarcodeListener(this);
            WriteLogD("DeviceControl", "return BarcodeReader.addBarcodeListener");

        } catch (BarcodeException e) {
            WriteLogW("DeviceControl", e.getMessage());
            e.printStackTrace();
        } catch (TimeoutException e) {
            WriteLogW("DeviceControl", e.getMessage());
            e.printStackTrace();
        }

        try {
            WriteLogD("DeviceControl", "call BarcodeReader.pressSoftwareTrigger(true)");
            selectedReader.pressSoftwareTrigger(true);
            WriteLogD("DeviceControl", "return BarcodeReader.pressSoftwareTrigger");

        } catch (BarcodeException e) {
            e.printStackTrace();
        }

        while(true) {
            if (m_totaltime >= m_timeoutMs)break;
            try { Thread.sleep(INTERVAL_SCAN); } catch (InterruptedException e) { }
            if (m_timeoutMs <= 0)continue;

            m_totaltime += INTERVAL_SCAN;
            if (m_totaltime >= m_timeoutMs)
            {
                try {
                    WriteLogD("DeviceControl", "call BarcodeReader.pressSoftwareTrigger(false)");
                    selectedReader.pressSoftwareTrigger(false);
                    WriteLogD("DeviceControl", "return BarcodeReader.pressSoftwareTrigger");
                    WriteLogD("DeviceControl", "call BarcodeReader.disable");
                    selectedReader.disable();
                    WriteLogD("DeviceControl", "return BarcodeReader.disable");
                } catch (BarcodeException e) {
                    WriteLogW("DeviceControl", e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        // A pair is added only when onRead has replaced the "-1" placeholder reference with a
        // symbology string; otherwise m_data stays empty.
        if (m_outtype != "-1")
        {
            m_barcodeType = BizBarcodeManager.convertAimToBarcodeType(m_outtype);
            Pair<Integer, byte[]> pair = new Pair<Integer, byte[]>(m_barcodeType, m_rawout);
            m_data.add(pair);
        }
        WriteLogV("DeviceControl", "startScanBarcode out");
    }

    /**
     * Returns as soon as the worker is started. Each pass clears the result fields, presses the
     * trigger, waits in 100 ms steps for m_getdata, builds the pair, passes it on according to
     * m_sameInterval, and then pauses m_sameInterval × 100 ms before the next press (5 gives 500
     * ms). The worker runs until stopScanBarcode sets m_scanend.
     */
    public void startScanBarcodeContinuous(final BarcodeReaderManager barcodeManager, int sameInterval) {
        // listen for barcode scans.
        int nWaitMax = 50; //100msX50=5sec
        WriteLogV("DeviceControl", "startScanBarcodeContinuous in");

        synchronized( mReaderLock ) {
            while( readers == null ) {
                try { mReaderLock.wait(100);} catch (InterruptedException e) { continue; }
                if( --nWaitMax <= 0 ) break;
            }
            if( readers == null ) throw new RuntimeException("ライブラリの初期化に失敗しました。");
        }

        m_sameInterval = sameInterval;
        // Resetting the static stop flag here lets a new worker run after an earlier
        // stopScanBarcode left it true.
        m_scanend = false;

        new Thread(new Runnable() {
            @Override
            public void run() {
                WriteLogV("DeviceControl", "startScanBarcodeContinuous run thread");
                // A call made while a worker is still running starts a thread that returns here,
                // so the running worker keeps driving the reader.
                if( m_thread != null ) return;
                m_thread = Thread.currentThread();
                m_scantype = 1;
                int nloop = 100;

                // Checked again under the lock because onApiDisconnected may have cleared readers
                // since the caller's wait.
                synchronized (mReaderLock) {
                    if (readers == null) {
                        WriteLogW("DeviceControl", "BarcodeReader is null");
                        m_thread = null;
                        return;
                    }
                    selectedReader = readers.get(0);
                }
                try {
                    WriteLogD("DeviceControl", "call BarcodeReader.enable");
                    // The worker always enables with a fixed 10000 ms timeout; failures are logged
                    // and the loop still starts.
                    selectedReader.enable(10000);
                    WriteLogD("DeviceControl", "return BarcodeReader.enable");
                    WriteLogD("DeviceControl", "call BarcodeReader.addBarcodeListener");
                    selectedReader.addBarcodeListener(BizBarcodeManager.this);
                    WriteLogD("DeviceControl", "return BarcodeReader.addBarcodeListener");

                } catch (BarcodeException e) {
                    WriteLogW("DeviceControl", e.getMessage());
                    e.printStackTrace();
                } catch (TimeoutException e) {
                    WriteLogW("DeviceVontrol", e.getMessage());
                    e.printStackTrace();
                }
                // nloop only marks a stop: it goes from 100 to 1 when a stop is seen, which ends
                // the loop.
                while (nloop != 1) {
                    m_data = new ArrayList<Pair<Integer, byte[]>>();
                    m_totaltime = 0;
                    m_getdata = false;
                    m_outtype = "-1";
                    m_rawout = "".getBytes();
                    // A stop requested between passes is handled by the else branch, which also
                    // clears selectedReader.
                    if (m_scanend == false) {
                        try {
                            WriteLogD("DeviceControl", "call BarcodeReader.pressSoftwareTrigger(true)");
                            selectedReader.pressSoftwareTrigger(true);
                            WriteLogD("DeviceControl", "return BarcodeReader.pressSoftwareTrigger(true)");
                        } catch (BarcodeException e) {
                            WriteLogW("DeviceControl", e.getMessage());
                            e.printStackTrace();
                        }

                        int nCount = 0;
                        while (true) {
                            // onRead sets m_getdata after filling the fields, so breaking here
                            // means a result is ready.
                            if (m_getdata == true) break;
                            try {
                                Thread.sleep(INTERVAL_SCAN);
                                nCount = nCount + INTERVAL_SCAN;
                            } catch (InterruptedException e) {
                            }
                            // After more than 58000 ms with no data, the reader is disabled,
                            // re-enabled and its trigger pressed again, and the count restarts.
                            if (nCount > 58000){
                                try {
                                    WriteLogD("DeviceControl", "call BarcodeReader.disable");
                                    selectedReader.disable();
                                    WriteLogD("DeviceControl", "return BarcodeReader.disable");
                                    WriteLogD("DeviceControl", "call BarcodeReader.enable");
                                    selectedReader.enable(10000);
                                    WriteLogD("DeviceControl", "return BarcodeReader.enable");
                                    selectedReader.pressSoftwareTrigger(true);
                                } catch (BarcodeException e) {
                                    e.printStackTrace();
                                } catch (TimeoutException e) {
                                    e.printStackTrace();
                                }
                                nCount = 0;
                            }
                            // A stop seen during the wait sets m_getdata itself, releases the
                            // trigger and disables the reader, and then leaves both this loop and,
                            // through nloop, the outer loop.
                            if (m_scanend == true) {
                                m_getdata = true;
                                try {
                                    WriteLogD("DeviceControl", "call BarcodeReader.pressSoftwareTrigger(false)");
                                    selectedReader.pressSoftwareTrigger(false);
                                    WriteLogD("DeviceControl", "return BarcodeReader.pressSoftwareTrigger(false)");
                                    WriteLogD("DeviceControl", "call BarcodeReader.disable");
                                    selectedReader.disable();
                                    WriteLogD("DeviceControl", "return BarcodeReader.disable");
                                } catch (BarcodeException e) {
                                    WriteLogW("DeviceControl", e.getMessage());
                                    e.printStackTrace();
                                }
                                nloop = 1;
                                break;
                            }
                        }
                        if (m_outtype != "-1") {
                            m_barcodeType = BizBarcodeManager.convertAimToBarcodeType(m_outtype);
                            Pair<Integer, byte[]> pair = new Pair<Integer, byte[]>(m_barcodeType, m_rawout);
                            m_data.add(pair);
                            if (m_scantype == 1) {
                                // With m_sameInterval above 0, every read is delivered. With 0, a
                                // read is delivered only when its bytes differ from the last
                                // delivered bytes, so scanning the same label twice delivers it
                                // once until a different label is read. A negative value delivers
                                // nothing, though m_data still holds the pair.
                                boolean cmp = Arrays.equals(m_oldrawData, m_rawout);
                                if (m_sameInterval > 0) {
                                    onBarcodeData(pair);
                                } else if (m_sameInterval == 0) {
                                    if (cmp == false) {
                                        onBarcodeData(pair);
                                        m_oldrawData = m_rawout;
                                    }
                                }
                            }
                        }
                        if (m_scanend == false) {
                            // Reuses nCount as the pause in ms; the pause is skipped once a stop
                            // has been requested, so the worker exits without waiting.
                            nCount = m_sameInterval * 100;
                            if (nCount > 0) {
                                try {
                                    Thread.sleep(nCount);
                                } catch (InterruptedException e) {
                                }
                            }
                        }
                    } else {
                        m_getdata = true;
                        try {

                            WriteLogD("DeviceControl", "call BarcodeReader.pressSoftwareTrigger(false)");
                            selectedReader.pressSoftwareTrigger(false);
                            WriteLogD("DeviceControl", "return BarcodeReader.pressSoftwareTrigger");
                            WriteLogD("DeviceControl", "call BarcodeReader.disable");
                            selectedReader.disable();
                            WriteLogD("DeviceControl", "return BarcodeReader.disable");
                            // Cleared only in this branch; after a stop seen inside the wait loop,
                            // selectedReader stays set and finalizeBarcodeManager disables it
                            // again.
                            selectedReader = null;

                        } catch (BarcodeException e) {
                            WriteLogW("DeviceControl", e.getMessage());
                            e.printStackTrace();
                        }
                        nloop = 1;
                    }
                }
                // Clearing this is the signal stopScanBarcode waits for.
                m_thread = null;
                WriteLogV("DeviceControl", "startScanBarcodeContinuous end thread");
            }
        }).start();
        WriteLogV("DeviceControl", "startScanBarcodeContinuous out");
    }

    /**
     * These return fixed values; the setters below store nothing, so the results never change.
     */
    public boolean getNotificationBuzzer() {
        return true;
    }
    public boolean getNotificationVibrator() {
        return false;
    }
    public void setNotificationBuzzer(boolean nBuzzer) {

    }
    public void setNotificationVibrator(boolean nVibrator) {
    }

    public void setBizBarcodeManagerListener(BizBarcodeManagerListener nBarcodeListener){ m_listener = nBarcodeListener;}

    public void onBarcodeData(Pair<Integer, byte[]> pair) {
        // Runs on the continuous worker thread; with no listener set the pair is dropped here,
        // though it remains in m_data.
        if( m_listener != null ) m_listener.onData(pair);
    }

    public ArrayList<Pair<Integer, byte[]>> getLastReadData() {
        // Returns the list object itself, which the next scan or continuous pass replaces; before
        // any scan it is null.
        return m_data;
    }

    /**
     * Blocks the caller, checking every 200 ms until the continuous thread has cleared m_thread.
     * If no thread is running, it returns after one sleep. m_scanend stays true until the next
     * continuous start resets it.
     */
    public void stopScanBarcode() {

        WriteLogV("DeviceControl", "stopScanBarcode in");
            // The worker checks this between passes and on each 100 ms step of its wait, so the
            // stop is seen within one step unless the worker is in its post-read pause or inside
            // an enable call.
            m_scanend = true;
            boolean nchg = false;

            while (true) {
                if (nchg != false) break;
                try {
                    Thread.sleep(INTERVAL_SCAN * 2);
                } catch (InterruptedException e) {
                }
                if (m_thread == null) nchg = true;
            }
        WriteLogV("DeviceControl", "stopScanBarcode out");
    }

    public boolean finalizeBarcodeManager() {
        WriteLogV("DeviceControl", "finalizeBarcodeManager in");
        // Scanning is stopped first so the worker no longer uses selectedReader. The reader is
        // then disabled with any exception ignored, and the API is destroyed. The log is closed
        // last so the earlier steps are still logged. Always returns true.
        stopScanBarcode();
        if( selectedReader != null ) {
            try {
                WriteLogD("DeviceControl", "call BarcordeReader.disable");
                selectedReader.disable();
                WriteLogD("DeviceControl", "return BarcordeReader.disable");
            }
            catch(Exception e) {
            }
            selectedReader = null;
        }
        WriteLogD("DeviceControl", "call ToughpadApi.destroy");
        ToughpadApi.destroy();
        WriteLogD("DeviceControl", "return ToughpadApi.destroy");
        WriteLogV("DeviceControl", "finalizeBarcodeManager out");
        LogClose();
      return true;
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // シンボル名からバーコード種別コードへ変換する(該当なしは-1)
    //
    public static int convertAimToBarcodeType(String aimType) {
        // Matching is exact and case-sensitive apart from the composite prefixes; a null name
        // throws NullPointerException at this first equals.
        if (aimType.equals("ean13")) {
            return 1;
        } else if (aimType.equals("ean8")) {
            return 2;
        } else if (aimType.equals("upce0")) {
            return 3;
        } else if (aimType.equals("upca")) {
            return 4;
        } else if (aimType.equals("aztec")) {
            return 5;
        } else if (aimType.equals("japanpost")) {
            return 6;
        } else if (aimType.equals("isbt128")) {
            return 10;
        } else if (aimType.equals("code128")) {
            return 11;
        } else if (aimType.equals("code93")) {
            return 12;
        } else if (aimType.equals("code39")) {
            return 13;
        } else if (aimType.equals("codabar")) {
            return 14;
        } else if (aimType.equals("code32")) {
            return 15;
        } else if (aimType.equals("msi")) {
            return 16;
        } else if (aimType.equals("qrcode")) {
            return 17;
        } else if (aimType.equals("codablock")) {
            return 20;
        } else if (aimType.equals("gs1composite") || aimType.startsWith("cca") || aimType.startsWith("ccb") || aimType.startsWith("ccc")) {
            return 21;
        } else if (aimType.equals("hanxin")) {
            return 22;
        } else if (aimType.equals("maxicode")) {
            return 24;
        } else if (aimType.equals("pdf417")) {
            return 25;
        } else if (aimType.equals("datamatrix")) {
            return 26;
        } else if (aimType.equals("micropdf")) {
            return 27;
        } else {
            return -1;
        }
    }

    // ログ出力用オブジェクト
    class LogClass
	{
		/**
		 * Settings come from this file inside the app's external Documents folder. Each line is
		 * Key:Value using the keys below, and keys not present keep the defaults shown.
		 */
		private static final String LOG_SETTINGS_FILE_NAME = "/DeviceControlExtensionPanasoicFZN1.ini";
		private static final boolean ENABLE_DEVICE_CONTROL_EXTENSION_LOG_DEFAULT = false;
		private static final String KEY_ENABLE_DEVICE_CONTROL_EXTENSION_LOG = "DeviceControlExtensionLog:";
		private static final int MAX_LOGFILE_COUNT_DEFAULT = 20;
		private static final String KEY_MAX_LOGFILE_COUNT = "LogFileCountMax:";
		private static final int SDK_LOGLEVEL_DEFAULT = 2;
		private static final String KEY_SDK_LOGLEVEL = "SdkLogLevel:";
		private static final int SDK_LOGOUTPUT_DEFAULT  = 1;
		private static final String KEY_SDK_LOGOUTPUT = "SdkLogOutput:";

		// ログファイルのフィルタ
		class LogFileFilter implements FilenameFilter
		{
			@Override
			public boolean accept(File file, String filename)
			{
				// Accepts only names shaped like the ones LogOpen creates (log_, 8 digits, 6
				// digits, 1 to 3 digits, .log) and only when they are regular files, so other
				// files in the folder are never counted or deleted.
				if( filename.matches("log_[0-9]{8}_[0-9]{6}_[0-9]{1,3}.log") == false ) return false;
				File tmpf = new File(file.getAbsolutePath() + "/" + filename);
				return tmpf.isFile();
			}
		}

		private LogFileFilter mFileFilter = new LogFileFilter();
		boolean enableDeviceControlExtensionLog = false;
		int maxLogFileCount = MAX_LOGFILE_COUNT_DEFAULT;
		int sdkLogLevel = SDK_LOGLEVEL_DEFAULT;
		int sdkLogOutput = SDK_LOGOUTPUT_DEFAULT;
		private FileWriter mLogWriter = null;
		Context mCtx = null;
		public LogClass(Context ctx)
		{
			mCtx = ctx;
			Init();
		}

		// 設定ファイル(DeviceControlExtensionPanasoicFZN1.ini)からログ出力設定の初期化を行う
		private void Init()
		{
			// Defaults are restored before parsing, so a missing or partly invalid file still
			// leaves every option defined.
			String initializeFileName = mCtx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + LOG_SETTINGS_FILE_NAME;
			File ifile = new File(initializeFileName);

			// ログ出力オプションを初期化
			Reset();

			// 設定ファイルが存在しないときは何もしない
			if( ifile.exists() == false )
			{
				return;
			}

			// 設定ファイルから読み込み(各行ごとにKey:Valueの形式となっている必要がある)
			try(BufferedReader br = new BufferedReader(new FileReader(initializeFileName)))
			{
				for (String line; (line = br.readLine()) != null;)
				{
					String value = null;
					// A key counts only at the very start of a line, and the value is the rest of
					// the line with no trimming, so "SdkLogLevel: 1" with a space fails
					// Integer.parseInt and is ignored. Later lines for the same key override
					// earlier ones.
					if( line.indexOf(KEY_ENABLE_DEVICE_CONTROL_EXTENSION_LOG) == 0 )
					{
						value = line.substring(KEY_ENABLE_DEVICE_CONTROL_EXTENSION_LOG.length());
						try
						{
							// Any non-zero number enables logging and 0 disables it; non-numeric
							// text enables it only when it equals true ignoring case, and
							// otherwise the previous value stays.
							enableDeviceControlExtensionLog = Integer.parseInt(value) != 0;
						}
						catch(NumberFormatException e)
						{
							if( value.compareToIgnoreCase("true") == 0) enableDeviceControlExtensionLog = true;
						}
					}
					else if( line.indexOf(KEY_MAX_LOGFILE_COUNT) == 0 )
					{
						value = line.substring(KEY_MAX_LOGFILE_COUNT.length());
						try
						{
							// Not range-checked here; a negative count is raised to 0 later in
							// DeleteLogFile.
							maxLogFileCount = Integer.parseInt(value);
						}
						catch(NumberFormatException e)
						{
						}
					}
					else if( line.indexOf(KEY_SDK_LOGLEVEL) == 0 )
					{
						value = line.substring(KEY_SDK_LOGLEVEL.length());
						try
						{
							sdkLogLevel = Integer.parseInt(value);
							// Clamped to 0..3, so 7 becomes 3 and -2 becomes 0.
							if( sdkLogLevel < 0 ) sdkLogLevel = 0;
							else if( sdkLogLevel > 3 ) sdkLogLevel = 3;
						}
						catch(NumberFormatException e)
						{
						}
					}
					else if( line.indexOf(KEY_SDK_LOGOUTPUT) == 0 )
					{
						value = line.substring(KEY_SDK_LOGOUTPUT.length());
						try
						{
							sdkLogOutput = Integer.parseInt(value);
							// Clamped to 0..2 in the same way.
							if( sdkLogOutput < 0 ) sdkLogOutput = 0;
							else if( sdkLogOutput > 2 ) sdkLogOutput = 2;
						}
						catch(NumberFormatException e)
						{
						}
					}

				}
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		private void Reset()
		{
			// Restores the defaults: logging off, 20 files, SDK level 2, SDK output 1.
			enableDeviceControlExtensionLog = ENABLE_DEVICE_CONTROL_EXTENSION_LOG_DEFAULT;
			maxLogFileCount = MAX_LOGFILE_COUNT_DEFAULT;
			sdkLogLevel = SDK_LOGLEVEL_DEFAULT;
			sdkLogOutput =SDK_LOGOUTPUT_DEFAULT;
		}

		// 設定された個数を超えるログファイルを削除する
		// 日付順に並び替えて古い日付ものから削除する
		private void DeleteLogFile()
		{
			// When logging is on, one slot is kept free for the file LogOpen is about to create.
			// Example: maxLogFileCount 20, logging on and 25 matching files give nMaxCount 19, so
			// the 6 oldest are deleted; with logging off the folder keeps 20.
			String folderPath = mCtx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/logs";
			File folder = new File(folderPath);
			if( folder.isDirectory() == false )
			{
				return;
			}

			String[] fileNames = folder.list(mFileFilter);
			int nMaxCount = maxLogFileCount;
			if( enableDeviceControlExtensionLog == true ) nMaxCount--;
			if( nMaxCount < 0 ) nMaxCount = 0;
			if( fileNames.length <= nMaxCount ) return;

			// ファイル名をArrayListに格納
			ArrayList<String> al = new ArrayList<String>();
			for( String name : fileNames )
			{
				al.add(name);
			}

			// 日付順に並び替え(古い順)
			Collections.sort(al, ( f1, f2 ) -> {
				// Orders by the timestamp between the log_ prefix and the first dot; names that
				// fail to parse compare as equal, and Collections.sort, being stable, keeps their
				// relative order.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
				Date d1;
				Date d2;
				try
				{
					d1 = sdf.parse(f1.substring(4, f1.indexOf('.')));
					d2 = sdf.parse(f2.substring(4, f2.indexOf('.')));
				}
				catch (ParseException e)
				{
					e.printStackTrace();
					return 0;
				}
				return Long.compare(d1.getTime(), d2.getTime());
			} );

			// 古いファイルから削除
			for(int i= 0; i < al.size() - nMaxCount; i++)
			{
				String deletefileName = folderPath + "/" + al.get(i);
				File deleteFile = new File(deletefileName);
				// The delete result is not checked; a file that cannot be deleted simply stays.
				deleteFile.delete();
			}
		}

		public void LogOpen()
		{
			// Any open writer is closed and old files are pruned even when logging is disabled, so
			// turning logging off still trims the folder.
			LogClose();
			
			DeleteLogFile();

			// 設定値でログファイルを出力しないようになっている場合は何もしない
			if( enableDeviceControlExtensionLog == false )
			{
				return;
			}

			// フォルダが存在しないときは作成
			String folderPath = mCtx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/logs";
			File folder = new File(folderPath);
			if( folder.exists() == false )
			{
				folder.mkdir();
			}
			else
			{
				// フォルダー名が既に存在する場合はFIFOのファイルネームをつける
				int i = 1;
				// If a non-directory already occupies the logs path, logs_1, logs_2 and so on are
				// tried until one is absent or is a directory.
				while( folder.exists() == true && folder.isDirectory() == false )
				{
					folder = new File(folderPath + "_" + i++);
				}
				if( folder.exists() == false )
				{
					folder.mkdir();
				}
			}
					
			Date dd = new Date(System.currentTimeMillis());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
			// Names differ for files opened in different milliseconds; if a name already exists,
			// FileWriter truncates that file.
			String fileName = folder.getPath() + "/log_" + sdf.format(dd) + ".log";
			try
			{
				mLogWriter = new FileWriter(fileName);
			}
			catch (IOException e)
			{
				// On failure mLogWriter stays null, and every LogWrite then does nothing.
				e.printStackTrace();
			}
		}
		
		public void LogClose()
		{
			if( mLogWriter == null ) return;
			try
			{
				mLogWriter.flush();
				mLogWriter.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			mLogWriter = null;
		}
	
		public void LogWrite(String level, String tag, String msg)
		{
			if( mLogWriter == null ) return;

			// ログ書き込み
			Date dd = new Date(System.currentTimeMillis());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS");

			long tid = -1;
			Thread th = Thread.currentThread();
			if( th != null)
			{
				tid = th.getId();
			}
			// Each line is: level, a space, the timestamp, " TID:", the thread id, ": ", the tag,
			// ": ", the message. Flushing after every line puts each entry in the file at once.
			StringBuffer sb = new StringBuffer().append(level).append(" ").append(sdf.format(dd)).append(" TID:").append(tid).append(": ").append(tag).append(": ").append(msg).append("\n");

			try
			{
				mLogWriter.write(sb.toString());
				mLogWriter.flush();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			
		}
		
		/**
		 * These return the clamped SDK settings, or the defaults 2 and 1 when the file does not
		 * set them.
		 */
		int sdkLogLevel() { return sdkLogLevel; }
		int sdkLogOutput() { return sdkLogOutput; }
	}	
	
	// 設定ファイルを読み込み、指定があればログ出力を行う
	synchronized private void LogOpen(Context ctx)
	{
		// Reopening closes and replaces any earlier LogClass, so the settings file is read again
		// each time.
		LogClose();

		mLogClass = new LogClass(ctx);	
		mLogClass.LogOpen();
	}
	
	synchronized private void LogClose()
	{
		if( mLogClass == null ) return;
		
		mLogClass.LogClose();
		mLogClass = null;
	}
	
	/**
	 * Every log method synchronizes on this manager, so lines from the caller and from the
	 * continuous worker do not interleave, and LogClose cannot run in the middle of a write.
	 */
	synchronized void WriteLogW(String tag, String msg)
	{
		if( mLogClass != null )
		{
			mLogClass.LogWrite("W", tag, msg);
		}
	}
	
	synchronized void WriteLogD(String tag, String msg)
	{
		if( mLogClass != null )
		{
			mLogClass.LogWrite("D", tag, msg);
		}
	}
	
	synchronized void WriteLogE(String tag, String msg)
	{
		if( mLogClass != null )
		{
			mLogClass.LogWrite("E", tag, msg);
		}
	}
	
	synchronized void WriteLogF(String tag, String msg)
	{
		if( mLogClass != null )
		{
			mLogClass.LogWrite("F", tag, msg);
		}
	}
	
	synchronized void WriteLogI(String tag, String msg)
	{
		if( mLogClass != null )
		{
			mLogClass.LogWrite("I", tag, msg);
		}
	}
	
	synchronized void WriteLogV(String tag, String msg)
	{
		if( mLogClass != null )
		{
			mLogClass.LogWrite("V", tag, msg);
		}
	}
}
