/*
 * Maps an InvokingThread choice to the Handler of the thread that runs the call; FunctionStore
 * asks it for Worker on every invoke.
 */
package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v1;

import android.os.Handler;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.InvokingThread;

/**
 * 呼び出しスレッドの指定から、そのスレッドのHandlerを解決します。
 */
public interface InvokingThreadResolver {
    Handler getInvokingThreadHandler(InvokingThread invokingThread);
}
