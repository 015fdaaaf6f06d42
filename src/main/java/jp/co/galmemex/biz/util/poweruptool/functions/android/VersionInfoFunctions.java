/*
 * Keeps the Context it was built with and declares no Invocable methods, so FunctionStore.add
 * registers nothing from it.
 */
package jp.co.galmemex.biz.util.poweruptool.functions.android;

import android.content.Context;

/**
 * バージョン情報関連のExternalServiceProtocolStack関数セット
 *
 */
public class VersionInfoFunctions {

    private final Context mContext;

    public VersionInfoFunctions(Context context) {
        this.mContext = context;
    }
}
