/*
 * Function set that holds a Context but declares no methods, so registering it with FunctionStore
 * adds no names.
 */
package jp.co.galmemex.biz.util.poweruptool.functions.android;

import android.content.Context;

/**
 * バイブレーション関連のExternalServiceProtocolStack関数セット
 *
 */
public class VibrateFunctions {

    private final Context mContext;

    public VibrateFunctions(Context context) {
        this.mContext = context;
    }
}
