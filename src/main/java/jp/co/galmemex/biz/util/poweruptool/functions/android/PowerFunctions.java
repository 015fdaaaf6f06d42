/*
 * Function set that holds its Context and declares no Invocable methods, so FunctionStore.add
 * registers nothing from it.
 */
package jp.co.galmemex.biz.util.poweruptool.functions.android;

import android.content.Context;

/**
 * 電源関連のExternalServiceProtocolStack関数セット
 *
 */
public class PowerFunctions {

    private final Context mContext;

    public PowerFunctions(Context context) {
        this.mContext = context;
    }
}
