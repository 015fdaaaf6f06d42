/*
 * Drives a barcode reader through BizBarcodeManager. The constructor creates that manager and a
 * BarcodeReaderManager, registers a listener and initialises the device, and each scan call passes
 * the reader manager in together with a clamped timeout or interval. Read data comes back through
 * the BizBarcodeManager listener into onHardwareData, which clears the scan flag and forwards the
 * pair to the HardwareControllerListener if one is set. The AtomicBoolean m_scanFlg makes both
 * scan methods return null while a continuous scan is marked active, and stopScanBarcode or any
 * delivered data clears it. Static tables pair key codes with key names and scan codes and are
 * filled on first lookup, and the notification and user-key methods return fixed values.
 */
package jp.co.galmemex.biz.util.poweruptool.panasonicpoweruptool;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import com.zennolor.toughpad.android.api.appbtn.AppButtonManager;
import com.zennolor.toughpad.android.api.barcode.BarcodeReaderManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public
class 
HardwareController
{

	// 静的変数
	private static HashMap<Integer, String> 	m_hardKeyList = new HashMap<Integer, String>();
	/**
	 * Both maps are static, so every instance shares them; they start empty and are filled by the
	 * init methods on first use.
	 */
	private static HashMap<Integer, String>		m_scanKeyList = new HashMap<Integer, String>();

    /**
     * Created in the constructor and passed as an argument to every BizBarcodeManager call instead
     * of being held by that manager.
     */
    private BarcodeReaderManager m_barcodeManager;

	private String	m_targetkey;

	private	boolean					m_isReadyKeyMap;

	private	Context					m_ctx;
	private String				PROFILE_NAME				 = "panasonicpoweruptool";
	private static final boolean	DEBUG_MODE					 = true;

	private HardwareControllerListener m_listener = null;
	private AppButtonManager	mKeyRemapLibrary; // リマップ系
	/**
	 * The flag is true only between startScanBarcodeContinuous and the next delivered data or
	 * stopScanBarcode; while it is set, both scan methods return null without scanning.
	 */
	private AtomicBoolean m_scanFlg = new AtomicBoolean(false); // 継続スキャン状態
	private BizBarcodeManager m_bm = null;

	static int 	BUTTON_A1;
	private int m_sameInterval;

	public
	interface
	HardwareControllerListener
	{
		/**
		 *
		 * @param data 取得したデータ
		 */
		public void onData(Pair<Integer, byte[]> data);

	}

	/**
	 * A null context is rejected before anything is created. The listener is registered before
	 * initDevice, so BizBarcodeManager already has a receiver when the device is initialised.
	 */
	public
	HardwareController(Context ctx)
	{
        if (ctx == null) { throw new IllegalArgumentException("コンテキストが指定されていません"); }
        m_ctx = ctx;

        // BizBarcodeManager の新規生成はここのみ
        m_bm = new BizBarcodeManager(ctx);
        m_barcodeManager = new BarcodeReaderManager();
        
        setBizListener();
        
        // デバイスの初期化
        m_bm.initDevice(m_barcodeManager);

	}

	/**
	 * リスナーを設定します。
	 * @param listener
	 */
	public
	void
	setHardwareControllerListener(HardwareControllerListener listener)
	{
		m_listener = listener;
	}

	/**
	 * デバイス固有のシリアル番号を文字列で取得します
	 * @return シリアル番号
	 */
	@
	SuppressLint("HardwareIds")
	public String
	getID()
	{
		// Reads the static Build.SERIAL field; the HardwareIds lint warning is suppressed for this
		// read.
		return Build.SERIAL;
	}

	/**
	 * バーコードのスキャンを開始します
	 */
	public
	ArrayList<Pair<Integer, byte[]>>
	startScanBarcode(int timeout)
	{
		// A call made while a continuous scan is active returns null without touching the reader.
		if(m_scanFlg.get()) { return null; }

        // タイムアウトは最大60000　0以下の場合は7000
        if(timeout <= 0) { timeout = 7000; }
        if(60000 < timeout) { timeout = 60000; }

		// BizBarcodeManager
		m_scanFlg.set(false);
		// For example, a timeout of -5 is sent as 7000 ms, 90000 is sent as 60000 and 3000 is sent
		// unchanged; the method returns whatever getLastReadData holds once startScanBarcode
		// returns.
		m_bm.startScanBarcode(m_barcodeManager, timeout);
		return m_bm.getLastReadData();
	}

	public
	ArrayList<Pair<Integer, byte[]>> 
	startScanBarcodeContinuous(int interval)
	{
		if(m_scanFlg.get()) { return null; }

		// The flag is set before the interval is clamped and the scan starts, and onHardwareData
		// clears it again on the first delivered read. For example, an interval of -3 becomes 0
		// and 250 becomes 100.
		m_scanFlg.set(true);
		m_sameInterval = interval;

		// インターバルは0~100の範囲に制限する
        if(m_sameInterval < 0) { m_sameInterval = 0; }
        if(100 < m_sameInterval) { m_sameInterval = 100; }
        
        m_bm.startScanBarcodeContinuous(m_barcodeManager, m_sameInterval);
		return m_bm.getLastReadData();
	}

	public
	void
	finalizeController()
	{
		// Releases BizBarcodeManager only; m_scanFlg and the listener are left as they are.
		m_bm.finalizeBarcodeManager();
	}
	
	/**
	 * 継続/押しボタンバーコードスキャンを終了します
	 */
	public
	void
	stopScanBarcode()
	{
		// BizBarcodeManager
		m_bm.stopScanBarcode();
		// The flag is cleared after stopping, so both scan methods accept new requests again.
		m_scanFlg.set(false);
	}

	/**
	* BizBarcodeManagerリスナーを設定します
	 * BizBarcodeManagerからのデータ取得は、BizBarcodeManagerリスナーを経由します。
	*/
	public void 
	setBizListener()
	{
		// The anonymous listener forwards each read to onHardwareData; the constructor already
		// calls this method, so a later call only replaces it with an equivalent listener.
		BizBarcodeManager.BizBarcodeManagerListener bizListener = new BizBarcodeManager.BizBarcodeManagerListener()
		{
			@Override
			public void 
			onData(Pair<Integer, byte[]> readData)
			{
				// 後処理
				onHardwareData(readData);
			}
		};

        // BizBarcodeManagerリスナーの登録/設定箇所はこの一箇所のみ
        m_bm.setBizBarcodeManagerListener(bizListener);
	}

	/**
	 * 結果を処理する
	 */
	public void 
	onHardwareData(Pair<Integer, byte[]> data)
	{
		// The flag is cleared before the listener is notified, so a listener that starts another
		// scan inside onData is not refused with null.
		this.m_scanFlg.set(false);
		if(m_listener != null)
		{
			m_listener.onData(data);
		}
	}

	private static
	String
	convertKeyCodeToHardwareKey(int keyCode)
	{
		initHardKeyList();

		// An unknown code gives the string "-1" rather than null.
		String strKey = m_hardKeyList.get(keyCode);

		if(strKey == null)
		{
			return "-1";
		}
		return strKey;
	}

	private static
	void
	initHardKeyList()
	{
		// The early return means the five entries are inserted only the first time a lookup runs.
		if(m_hardKeyList.size() != 0)
		{
			return;
		}

		if(m_hardKeyList.isEmpty())
		{
			m_hardKeyList.put(1001, "BUTTON_A1");
			m_hardKeyList.put(1002, "BUTTON_A2");
			m_hardKeyList.put(1003, "BUTTON_A3");

			m_hardKeyList.put(1004, "BUTTON_USER");
			m_hardKeyList.put(1005, "BUTTON_SIDE");

		}
		return;
	}

	private static
	String
	convertKeyCodeToScanCode(int keyCode)
	{
		initScanKeyList();

		// A code that is missing from the table gives an empty string; for example, 63 has no
		// entry, so the result is "".
		String scanCode = m_scanKeyList.get(keyCode);

		if(scanCode == null)
		{
			return "";
		}
		return scanCode;
	}

	private static
	int
	convertScanCodeToKeyCode(String scanCode)
	{
		// The method does a linear search by value, so "12" gives 12 and "ResetKey" gives 0.
		// initScanKeyList is not called here, so before any convertKeyCodeToScanCode call the map
		// is empty and the result is -1.
		for(Map.Entry<Integer, String> entry : m_scanKeyList.entrySet())
		{
			if(scanCode.equals(entry.getValue()))
			{
				return entry.getKey();
			}
		}

		return -1;
	}

	private static void initScanKeyList(){
		// The table is filled only while it is empty, so it is built once and then reused.
		if (m_scanKeyList.size() != 0) {
			return;
		}else{
			if (m_scanKeyList.isEmpty()) {
				// 0 is paired with "ResetKey", and each other code is paired with its own decimal
				// text; there are gaps such as 63, 78, 83 and 165 to 187.
				m_scanKeyList.put(0, "ResetKey");
				m_scanKeyList.put(7, "7");
				m_scanKeyList.put(8, "8");
				m_scanKeyList.put(9, "9");
				m_scanKeyList.put(10, "10");
				m_scanKeyList.put(11, "11");
				m_scanKeyList.put(12, "12");
				m_scanKeyList.put(13, "13");
				m_scanKeyList.put(14, "14");
				m_scanKeyList.put(15, "15");
				m_scanKeyList.put(16, "16");
				m_scanKeyList.put(17, "17");
				m_scanKeyList.put(18, "18");
				m_scanKeyList.put(19, "19");
				m_scanKeyList.put(20, "20");
				m_scanKeyList.put(21, "21");
				m_scanKeyList.put(22, "22");
				m_scanKeyList.put(23, "23");
				m_scanKeyList.put(24, "24");
				m_scanKeyList.put(25, "25");
				m_scanKeyList.put(26, "26");
				m_scanKeyList.put(27, "27");
				m_scanKeyList.put(28, "28");
				m_scanKeyList.put(29, "29");
				m_scanKeyList.put(30, "30");
				m_scanKeyList.put(31, "31");
				m_scanKeyList.put(32, "32");
				m_scanKeyList.put(33, "33");
				m_scanKeyList.put(34, "34");
				m_scanKeyList.put(35, "35");
				m_scanKeyList.put(36, "36");
				m_scanKeyList.put(37, "37");
				m_scanKeyList.put(38, "38");
				m_scanKeyList.put(39, "39");
				m_scanKeyList.put(40, "40");
				m_scanKeyList.put(41, "41");
				m_scanKeyList.put(42, "42");
				m_scanKeyList.put(43, "43");
				m_scanKeyList.put(44, "44");
				m_scanKeyList.put(45, "45");
				m_scanKeyList.put(46, "46");
				m_scanKeyList.put(47, "47");
				m_scanKeyList.put(48, "48");
				m_scanKeyList.put(49, "49");
				m_scanKeyList.put(50, "50");
				m_scanKeyList.put(51, "51");
				m_scanKeyList.put(52, "52");
				m_scanKeyList.put(53, "53");
				m_scanKeyList.put(54, "54");
				m_scanKeyList.put(55, "55");
				m_scanKeyList.put(56, "56");
				m_scanKeyList.put(57, "57");
				m_scanKeyList.put(58, "58");
				m_scanKeyList.put(59, "59");
				m_scanKeyList.put(60, "60");
				m_scanKeyList.put(61, "61");
				m_scanKeyList.put(62, "62");
				m_scanKeyList.put(64, "64");
				m_scanKeyList.put(65, "65");
				m_scanKeyList.put(66, "66");
				m_scanKeyList.put(67, "67");
				m_scanKeyList.put(68, "68");
				m_scanKeyList.put(69, "69");
				m_scanKeyList.put(70, "70");
				m_scanKeyList.put(71, "71");
				m_scanKeyList.put(72, "72");
				m_scanKeyList.put(73, "73");
				m_scanKeyList.put(74, "74");
				m_scanKeyList.put(75, "75");
				m_scanKeyList.put(76, "76");
				m_scanKeyList.put(77, "77");
				m_scanKeyList.put(79, "79");
				m_scanKeyList.put(80, "80");
				m_scanKeyList.put(81, "81");
				m_scanKeyList.put(82, "82");
				m_scanKeyList.put(84, "84");
				m_scanKeyList.put(85, "85");
				m_scanKeyList.put(86, "86");
				m_scanKeyList.put(87, "87");
				m_scanKeyList.put(88, "88");
				m_scanKeyList.put(89, "89");
				m_scanKeyList.put(90, "90");
				m_scanKeyList.put(91, "91");
				m_scanKeyList.put(92, "92");
				m_scanKeyList.put(93, "93");
				m_scanKeyList.put(94, "94");
				m_scanKeyList.put(95, "95");
				m_scanKeyList.put(96, "96");
				m_scanKeyList.put(97, "97");
				m_scanKeyList.put(98, "98");
				m_scanKeyList.put(99, "99");
				m_scanKeyList.put(100, "100");
				m_scanKeyList.put(101, "101");
				m_scanKeyList.put(102, "102");
				m_scanKeyList.put(103, "103");
				m_scanKeyList.put(104, "104");
				m_scanKeyList.put(105, "105");
				m_scanKeyList.put(106, "106");
				m_scanKeyList.put(107, "107");
				m_scanKeyList.put(108, "108");
				m_scanKeyList.put(109, "109");
				m_scanKeyList.put(110, "110");
				m_scanKeyList.put(111, "111");
				m_scanKeyList.put(112, "112");
				m_scanKeyList.put(113, "113");
				m_scanKeyList.put(114, "114");
				m_scanKeyList.put(115, "115");
				m_scanKeyList.put(116, "116");
				m_scanKeyList.put(117, "117");
				m_scanKeyList.put(118, "118");
				m_scanKeyList.put(119, "119");
				m_scanKeyList.put(120, "120");
				m_scanKeyList.put(121, "121");
				m_scanKeyList.put(122, "122");
				m_scanKeyList.put(123, "123");
				m_scanKeyList.put(124, "124");
				m_scanKeyList.put(125, "125");
				m_scanKeyList.put(126, "126");
				m_scanKeyList.put(127, "127");
				m_scanKeyList.put(128, "128");
				m_scanKeyList.put(129, "129");
				m_scanKeyList.put(130, "130");
				m_scanKeyList.put(131, "131");
				m_scanKeyList.put(132, "132");
				m_scanKeyList.put(133, "133");
				m_scanKeyList.put(134, "134");
				m_scanKeyList.put(135, "135");
				m_scanKeyList.put(136, "136");
				m_scanKeyList.put(137, "137");
				m_scanKeyList.put(138, "138");
				m_scanKeyList.put(139, "139");
				m_scanKeyList.put(140, "140");
				m_scanKeyList.put(141, "141");
				m_scanKeyList.put(142, "142");
				m_scanKeyList.put(143, "143");
				m_scanKeyList.put(144, "144");
				m_scanKeyList.put(145, "145");
				m_scanKeyList.put(146, "146");
				m_scanKeyList.put(147, "147");
				m_scanKeyList.put(148, "148");
				m_scanKeyList.put(149, "149");
				m_scanKeyList.put(150, "150");
				m_scanKeyList.put(151, "151");
				m_scanKeyList.put(152, "152");
				m_scanKeyList.put(153, "153");
				m_scanKeyList.put(154, "154");
				m_scanKeyList.put(155, "155");
				m_scanKeyList.put(156, "156");
				m_scanKeyList.put(157, "157");
				m_scanKeyList.put(158, "158");
				m_scanKeyList.put(159, "159");
				m_scanKeyList.put(160, "160");
				m_scanKeyList.put(161, "161");
				m_scanKeyList.put(162, "162");
				m_scanKeyList.put(163, "163");
				m_scanKeyList.put(164, "164");
				m_scanKeyList.put(188, "188");
				m_scanKeyList.put(189, "189");
				m_scanKeyList.put(190, "190");
				m_scanKeyList.put(191, "191");
				m_scanKeyList.put(192, "192");
				m_scanKeyList.put(193, "193");
				m_scanKeyList.put(194, "194");
				m_scanKeyList.put(195, "195");
				m_scanKeyList.put(196, "196");
				m_scanKeyList.put(197, "197");
				m_scanKeyList.put(198, "198");
				m_scanKeyList.put(199, "199");
				m_scanKeyList.put(200, "200");
				m_scanKeyList.put(201, "201");
				m_scanKeyList.put(202, "202");
				m_scanKeyList.put(203, "203");
				m_scanKeyList.put(207, "207");
				m_scanKeyList.put(208, "208");
				m_scanKeyList.put(209, "209");
				m_scanKeyList.put(210, "210");
				m_scanKeyList.put(211, "211");
				m_scanKeyList.put(212, "212");
				m_scanKeyList.put(213, "213");
				m_scanKeyList.put(214, "214");
				m_scanKeyList.put(215, "215");
				m_scanKeyList.put(216, "216");
				m_scanKeyList.put(217, "217");
				m_scanKeyList.put(218, "218");
				m_scanKeyList.put(220, "220");
				m_scanKeyList.put(221, "221");
				m_scanKeyList.put(223, "223");
				m_scanKeyList.put(224, "224");
				m_scanKeyList.put(228, "228");
			}
			return;
		}
	}

	private
	void
	logD(String log)
	{
		// Both log helpers use the same fixed tag.
		Log.d("BBHT_HWC", log);
	}
	private
	void
	logE(String log)
	{
		Log.e("BBHT_HWC", log);
	}

	private
	void
	logStack(Exception ex)
	{
		// Prints to standard error rather than through android.util.Log.
		ex.printStackTrace();
	}
	/**
	 * The buzzer and vibrator getters always return false, and their setters do nothing.
	 */
	public boolean getNotificationBuzzer(int arg0) {
		return false;
	}
	public boolean getNotificationVibrator(int arg0) {
		return false;
	}

	/**
	 * getUserDefineKey always returns -1, and setUserDefineKey always returns false without
	 * storing anything.
	 */
	public int getUserDefineKey(int arg0) {
		return -1;
	}

	public void setNotificationBuzzer(int arg0, boolean arg1) {
	}

	public void setNotificationVibrator(int arg0, boolean arg1) {
	}

	public boolean setUserDefineKey(int arg0, int arg1) {
		return false;
	}
}
