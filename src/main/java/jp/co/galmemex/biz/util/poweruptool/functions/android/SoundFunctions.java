/*
 * Function set that holds its Context; it has no annotated methods yet, so adding it registers no
 * function names.
 */
package jp.co.galmemex.biz.util.poweruptool.functions.android;

import android.content.Context;

/**
 * サウンド関連のExternalServiceProtocolStack関数セット
 *
 */
public class SoundFunctions {

    private final Context mContext;

    public SoundFunctions(Context context) {
        this.mContext = context;
    }
}
