/*
 * Exposes device hardware to a remote client through an ExternalServiceStub that onBind returns.
 * On handshake, the stub's function store receives the generic Android function sets, the
 * power-control set and this service itself. The service's @Invocable methods forward key, buzzer,
 * vibrator and barcode calls to a HardwareController. A one-shot scan returns its results as a
 * JSON array, while continuous-scan results arrive through the controller listener and are posted
 * as ReadBarcode events. The stub and the controller both live from onBind until onUnbind.
 */
package jp.co.galmemex.biz.util.poweruptool.panasonicpoweruptool;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.Invocable;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v1.ExternalServiceStub;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v1.OnHandshakingListener;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.EventInfo;
import jp.co.galmemex.biz.util.poweruptool.functions.android.PowerFunctions;
import jp.co.galmemex.biz.util.poweruptool.functions.android.SoundFunctions;
import jp.co.galmemex.biz.util.poweruptool.functions.android.VersionInfoFunctions;
import jp.co.galmemex.biz.util.poweruptool.functions.android.VibrateFunctions;
import jp.co.galmemex.biz.util.poweruptool.functions.android.WifiFunctions;
import jp.co.galmemex.biz.util.poweruptool.functions.android.deprecated.InputModeFunctions;
import jp.co.galmemex.biz.util.poweruptool.panasonicpoweruptool.functions.PowerControlFunctions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainService extends Service implements OnHandshakingListener {

    public static final String TAG = "PANASONIC_POWERUPTOOL";

    /**
     * Both fields are created in onBind and cleared in onUnbind; the Invocable methods use
     * mController without a null check, so they need a bound service.
     */
    private ExternalServiceStub mStub;
    private HardwareController mController;

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind");

        // The controller must exist before setHardListener, which attaches the listener to it.
        this.mController = new HardwareController(this);
        this.setHardListener();
        mStub = new ExternalServiceStub.Builder(this)
                .setServiceName(MainService.class.getName())
                .setOnHandshakingListener(this)
                .build();
        return mStub;
    }

    /**
     * @see jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v1.OnHandshakingListener#onHandshaking()
     */
    public void onHandshaking() {
        mStub.getFunctionStore()
                .add(new VersionInfoFunctions(this))
                .add(new WifiFunctions(this))
                .add(new SoundFunctions(this))
                .add(new VibrateFunctions(this))
                .add(new PowerFunctions(this))
                .add(new InputModeFunctions());
        // Adding this registers the service's own @Invocable methods next to the power-control
        // set.
        mStub.getFunctionStore()
                .add(new PowerControlFunctions(this))
                .add(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "onUnbind");

        if (mStub != null) {
            mStub.dispose();
            mStub = null;
        }

        if(mController != null){
            mController.finalizeController();
            mController = null;
        }
        // Returning false means onRebind is not called, so a later bind runs onBind again and
        // builds a fresh controller and stub.
        return false;
    }

    // Invocableメソッド群
    @Invocable
    public int getUserDefineKey(int userKeyCode){
        return mController.getUserDefineKey(userKeyCode);
    }

    @Invocable
    public boolean setUserDefineKey(int userKeyCode, int value){
        return mController.setUserDefineKey(userKeyCode, value);
    }

    /**
     * Set once continuous scanning starts, so repeated start calls are ignored until
     * stopScanBarcode clears it.
     */
    private AtomicBoolean m_scanExe=new AtomicBoolean(false);

    @Invocable
    public JSONArray startScanBarcode(int timeout)	{
        ArrayList<Pair<Integer, byte[]>> barcodeList = mController
            .startScanBarcode(timeout); // バーコードスキャン
        JSONArray jsonarray = new JSONArray();
        // A null list from the controller yields an empty array.
        if(barcodeList != null){
            for(int i = 0; i < barcodeList.size(); i++){
                JSONObject jsonobj = new JSONObject();
                try{
                    // The type is stored as a string, the bytes are decoded with the platform
                    // default charset, and the same bytes are stored in Base64; for example, type
                    // 3 with the bytes of "ABC" gives type "3", data "ABC" and rawdata "QUJD" plus
                    // a trailing newline, which Base64.DEFAULT appends.
                    jsonobj.put("type", barcodeList.get(i).first.toString());
                    jsonobj.put("data", new String(barcodeList.get(i).second));
                    jsonobj.put("rawdata", Base64.encodeToString(barcodeList.get(i).second, Base64.DEFAULT));
                }
                catch(JSONException e){
                    // If a put fails, the partly filled object is still added to the array.
                    ; // nothing to do
                }
                jsonarray.put(jsonobj);
            }
        }
        return jsonarray;
    }

    @Invocable
    public void startScanBarcodeContinuous(int timeout)	{
        // Only the first start since the last stop reaches the controller; the flag is set only
        // after that call returns.
        if(m_scanExe.get()) return;
        mController.startScanBarcodeContinuous(timeout); // 連続スキャンの開始
        m_scanExe.set(true);
    }

    @Invocable
    public void stopScanBarcode()	{
        mController.stopScanBarcode(); // スキャンの停止
        // The controller is told to stop even if no continuous scan was started here.
        m_scanExe.set(false);
    }

    @Invocable
    public boolean getNotificationBuzzer(int notificationType){
        return mController.getNotificationBuzzer(notificationType);
    }

    @Invocable
    public boolean getNotificationVibrator(int notificationType){
        return mController.getNotificationVibrator(notificationType);
    }

    @Invocable
    public void setNotificationBuzzer(int notificationType, boolean enable){
        mController.setNotificationBuzzer(notificationType, enable);
    }

    @Invocable
    public void setNotificationVibrator(int notificationType, boolean enable) {
        mController.setNotificationVibrator(notificationType, enable);
    }

    public void setHardListener() {
        // Routes each item the controller reports to getDataFromHardwareController.
        HardwareController.HardwareControllerListener listener = new HardwareController.HardwareControllerListener() {

            @Override
            public void onData(Pair<Integer, byte[]> data) {
                getDataFromHardwareController(data);
            }
        };
        mController.setHardwareControllerListener(listener);
    }

    /**
     * Builds the same type, data and rawdata JSON as startScanBarcode and posts its text as a
     * ReadBarcode event; mStub is used without a check, so data must arrive while the service is
     * bound.
     */
    public void getDataFromHardwareController(Pair<Integer, byte[]> data) {
        int type = data.first;
        byte[] rawdata = data.second;
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("type", String.valueOf(type));
            jsonObj.put("data", new String(rawdata));
            jsonObj.put("rawdata", Base64.encodeToString(rawdata, Base64.DEFAULT));
        } catch (JSONException e) {
        }
        EventInfo evinfo = new EventInfo("ReadBarcode", jsonObj.toString());
        mStub.postEvent(evinfo);
    }

}
