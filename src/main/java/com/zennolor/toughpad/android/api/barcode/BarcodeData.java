package com.zennolor.toughpad.android.api.barcode;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One barcode read: its symbology name (such as "qrcode" or "ean13") and its text.
 */
public class BarcodeData implements Parcelable {
  private final String symbology;
  private final String textData;

  public BarcodeData(String symbology, String textData) {
    this.symbology = symbology;
    this.textData = textData;
  }

  /**
   * @return The symbology name of the read barcode.
   */
  public String getSymbology() {
    return symbology;
  }

  /**
   * @return The data of the read barcode as text.
   */
  public String getTextData() {
    return textData;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(symbology);
    dest.writeString(textData);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<BarcodeData> CREATOR = new Creator<BarcodeData>() {
    @Override
    public BarcodeData createFromParcel(Parcel in) {
      return new BarcodeData(in.readString(), in.readString());
    }

    @Override
    public BarcodeData[] newArray(int size) {
      return new BarcodeData[size];
    }
  };
}
