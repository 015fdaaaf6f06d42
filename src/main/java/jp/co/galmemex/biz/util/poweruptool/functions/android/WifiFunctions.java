/*
 * Stores its Context and has no Invocable methods, so FunctionStore.add finds nothing to register
 * in it.
 */
package jp.co.galmemex.biz.util.poweruptool.functions.android;

import android.content.Context;

/**
 * Wi-Fi関連のExternalServiceProtocolStack関数セット
 *
 */
public class WifiFunctions {

    private final Context mContext;

    public WifiFunctions(Context context) {
        this.mContext = context;
    }
}
