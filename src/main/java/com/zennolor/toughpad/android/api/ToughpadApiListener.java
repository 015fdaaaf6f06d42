package com.zennolor.toughpad.android.api;

/**
 * Told by ToughpadApi when the binding to the Toughpad API service is made or lost.
 */
public interface ToughpadApiListener {
  /**
   * The API service is connected; calls through ToughpadApi.getToughpadApi are possible now.
   * @param serverVersion    The version that the service reports.
   */
  public void onApiConnected(int serverVersion);

  /**
   * The API service went away.
   */
  public void onApiDisconnected();
}
