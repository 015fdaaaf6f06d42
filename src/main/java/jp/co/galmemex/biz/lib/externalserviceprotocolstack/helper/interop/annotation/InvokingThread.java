package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation;

/**
 * 呼び出しスレッドの指定
 */
public enum InvokingThread {
    /** アプリのメインスレッド */
    Main,
    /** メインワーカースレッド */
    Worker,
    /** サブワーカースレッド */
    SubWorker,
}
