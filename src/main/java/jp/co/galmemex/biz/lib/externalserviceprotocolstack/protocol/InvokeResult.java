/*
 * Outcome of one invoke: either a JSON result, or an exception's class name and message. The
 * success constructor leaves both exception fields null, and the failure constructor leaves
 * resultJSON null. An object built by either constructor can therefore be told apart by whether
 * exceptionClassName is null. All three strings cross the binder in one order (result, class name,
 * message), shared by writeToParcel and the Parcel constructor.
 */
package jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * invokeの呼び出し結果。
 * 例外はBinderを越えられないため、失敗時は例外のクラス名とメッセージを返します。
 */
public class InvokeResult implements Parcelable {
    /** 成功時の戻り値のJSON文字列 */
    public String resultJSON;
    /** 失敗時の例外クラス名(成功時はnull) */
    public String exceptionClassName;
    /** 失敗時の例外メッセージ */
    public String exceptionMessage;

    /**
     * 成功した結果
     * @param resultJSON 戻り値のJSON文字列
     */
    public InvokeResult(String resultJSON) {
        this.resultJSON = resultJSON;
    }

    /**
     * 失敗した結果
     * @param e 失敗の原因
     */
    public InvokeResult(Throwable e) {
        // Stores the runtime class's full name, for example java.lang.IllegalArgumentException,
        // because the exception object itself is not sent.
        this.exceptionClassName = e.getClass().getName();
        // getMessage may be null, for instance for an exception built without a message, and it
        // then crosses as null.
        this.exceptionMessage = e.getMessage();
    }

    /**
     * Reads the three strings in writeToParcel's order; any of them may be null.
     */
    private InvokeResult(Parcel in) {
        resultJSON = in.readString();
        exceptionClassName = in.readString();
        exceptionMessage = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(resultJSON);
        dest.writeString(exceptionClassName);
        dest.writeString(exceptionMessage);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<InvokeResult> CREATOR = new Creator<InvokeResult>() {
        @Override
        public InvokeResult createFromParcel(Parcel in) {
            return new InvokeResult(in);
        }

        @Override
        public InvokeResult[] newArray(int size) {
            return new InvokeResult[size];
        }
    };
}
