/*
 * Runs a Callable on a Handler's thread and blocks the caller until it has finished. The result is
 * the Callable's value, or its failure wrapped in ExecutionException.
 */
package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * 指定スレッドでの同期呼び出し
 */
public final class Caller {

    private Caller() {
    }

    /**
     * Handlerのスレッドでcallableを実行し、その完了を待って結果を返します。
     * Handlerのスレッドから呼ばれた場合は、自分自身を待たずにその場で実行します。
     * @param handler  実行するスレッドのHandler
     * @param callable 実行する処理
     * @return callableの戻り値
     * @throws ExecutionException   callableが例外を投げた場合。causeはその例外
     * @throws InterruptedException 完了待ちが中断された場合
     */
    public static <T> T call(Handler handler, Callable<T> callable)
            throws ExecutionException, InterruptedException {
        FutureTask<T> task = new FutureTask<>(callable);
        // Equal loopers mean the current thread is the handler's thread; posting the task and then
        // calling get would wait on a task queued behind the current one, which never starts, so
        // the task runs inline instead.
        if (handler.getLooper() == Looper.myLooper()) {
            task.run();
        } else if (!handler.post(task)) {
            throw new IllegalStateException("handler thread is not running.");
        }
        // get waits for completion and rethrows the callable's exception as the cause of an
        // ExecutionException.
        return task.get();
    }
}
