/*
 * The service's answer to hello, written into an object the client supplies. readFromParcel is
 * public because IExternalService's proxy calls it on that existing object instead of creating a
 * new one. CREATOR reuses the same method, so one method defines the read order: name, minimum,
 * maximum, then the chosen version. writeToParcel must keep that order.
 */
package jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * hello要求に対する結果。clientが渡したオブジェクトにサービスが書き込みます。
 */
public class HelloResult implements Parcelable {
    /** サービス名 */
    public String serviceName;
    /** サービスの対応する最小プロトコルバージョン */
    public int minServiceProtocolVersion;
    /** サービスの対応する最大プロトコルバージョン */
    public int maxServiceProtocolVersion;
    /** 利用するプロトコルバージョン(一致しなかった場合は0) */
    public int usingProtocolVersion;

    /**
     * Empty object that the proxy's caller passes to hello and the stub fills on the service side.
     */
    public HelloResult() {
    }

    /**
     * サービスからの返信を読み込みます。
     * @param in 返信
     */
    public void readFromParcel(Parcel in) {
        // Overwrites all four fields, so any values set before the call are lost.
        serviceName = in.readString();
        minServiceProtocolVersion = in.readInt();
        maxServiceProtocolVersion = in.readInt();
        usingProtocolVersion = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(serviceName);
        dest.writeInt(minServiceProtocolVersion);
        dest.writeInt(maxServiceProtocolVersion);
        dest.writeInt(usingProtocolVersion);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<HelloResult> CREATOR = new Creator<HelloResult>() {
        @Override
        public HelloResult createFromParcel(Parcel in) {
            // Built through readFromParcel, so both ways of reading share a single field order.
            HelloResult result = new HelloResult();
            result.readFromParcel(in);
            return result;
        }

        @Override
        public HelloResult[] newArray(int size) {
            return new HelloResult[size];
        }
    };
}
