/*
 * A single method that releases what an implementation holds; FunctionStore implements it to clear
 * its registrations.
 */
package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util;

/**
 * 保持しているリソースを解放できるオブジェクト
 */
public interface Disposable {
    void dispose();
}
