/*
 * The client's hello: its name, the range of protocol versions it supports, and extra JSON. Fields
 * cross the binder in a fixed order (name, minimum, maximum, extra), which writeToParcel and the
 * private Parcel constructor share. Changing one without the other misreads every field after the
 * change.
 */
package jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * clientからのhello要求
 */
public class HelloRequest implements Parcelable {
    /** client名 */
    public String clientName;
    /** clientの対応する最小プロトコルバージョン */
    public int minClientProtocolVersion;
    /** clientの対応する最大プロトコルバージョン */
    public int maxClientProtocolVersion;
    /** 追加パラメータ(JSON配列の文字列、null/空も可) */
    public String extraJSON;

    /**
     * Leaves both versions at 0 and both strings null; callers set the public fields afterwards.
     */
    public HelloRequest() {
    }

    /**
     * Only CREATOR calls this, after the stub has read the presence int.
     */
    private HelloRequest(Parcel in) {
        clientName = in.readString();
        minClientProtocolVersion = in.readInt();
        maxClientProtocolVersion = in.readInt();
        extraJSON = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(clientName);
        dest.writeInt(minClientProtocolVersion);
        dest.writeInt(maxClientProtocolVersion);
        dest.writeString(extraJSON);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<HelloRequest> CREATOR = new Creator<HelloRequest>() {
        @Override
        public HelloRequest createFromParcel(Parcel in) {
            return new HelloRequest(in);
        }

        @Override
        public HelloRequest[] newArray(int size) {
            return new HelloRequest[size];
        }
    };
}
