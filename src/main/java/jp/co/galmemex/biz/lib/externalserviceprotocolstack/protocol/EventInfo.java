/*
 * Parcelable pair of event name and JSON text that postEvent carries. writeToParcel and the Parcel
 * constructor must use the same order, name and then json. Either field may be null, because
 * writeString and readString carry null.
 */
package jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * サービスからclientへ通知するイベント
 */
public class EventInfo implements Parcelable {
    /** イベント名 */
    public String name;
    /** イベント内容のJSON文字列 */
    public String json;

    public EventInfo(String name, String json) {
        this.name = name;
        this.json = json;
    }

    /**
     * Reads the fields in writeToParcel's order; only CREATOR calls it.
     */
    private EventInfo(Parcel in) {
        name = in.readString();
        json = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(json);
    }

    @Override
    public int describeContents() {
        // Holds no file descriptors, so there are no special contents to report.
        return 0;
    }

    public static final Creator<EventInfo> CREATOR = new Creator<EventInfo>() {
        @Override
        public EventInfo createFromParcel(Parcel in) {
            return new EventInfo(in);
        }

        @Override
        public EventInfo[] newArray(int size) {
            return new EventInfo[size];
        }
    };
}
