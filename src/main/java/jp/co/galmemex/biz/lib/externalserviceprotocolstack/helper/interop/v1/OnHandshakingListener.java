/*
 * A single callback with no arguments and no result; everything it does happens through side
 * effects.
 */
package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v1;

/**
 * clientからのhelloを受けた時のリスナー。機能の登録はここで行います。
 */
public interface OnHandshakingListener {
    void onHandshaking();
}
