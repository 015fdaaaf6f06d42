/*
 * Groups power-control calls that MainService adds to its function store, so remote clients can
 * call them through @Invocable: one shuts the device down with no confirmation dialog, the other
 * reboots it.
 */
package jp.co.galmemex.biz.util.poweruptool.panasonicpoweruptool.functions;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.Invocable;

/**
 * パワーコントロール関連のExternalServiceProtocolStack関数セット
 *
 */
public class PowerControlFunctions {

    private final Context mContext;

    public PowerControlFunctions(Context context) {
        this.mContext = context;
    }

    /**
     * 確認なしで端末をシャットダウンする
     */
    @Invocable
    public void systemShutdown() {
        Intent intent = new Intent("com.android.internal.intent.action.REQUEST_SHUTDOWN");
        intent.putExtra("android.intent.extra.KEY_CONFIRM", false);
        // FLAG_ACTIVITY_NEW_TASK is needed because the context, such as MainService, is not an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }


    /**
     * 端末を再起動する
     */
    @Invocable
    public void systemReboot() {
        ((PowerManager) mContext.getSystemService(Context.POWER_SERVICE)).reboot(null);
    }
}
