/*
 * Keeps one process-wide binding to the Toughpad service in static fields and hands out its binder
 * interface. initialize binds with the application context. The connect callback stores the
 * interface, reads the server version and then notifies the listener, while the disconnect
 * callback clears them. connectingToService marks the window between a successful bindService and
 * the first callback, during which initialize, destroy and getToughpadApi refuse to act. Callers
 * must call initialize and wait for onApiConnected before using getToughpadApi or
 * getServerVersion.
 */
package com.zennolor.toughpad.android.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.zennolor.toughpad.android.contract.IToughpadApi;

public class ToughpadApi {
  private static final String BIND_ACTION =  IToughpadApi.class.getName();
  /**
   * Non-null only while connected; isAlreadyInitialized and getToughpadApi test it.
   */
  private static IToughpadApi mIToughpadApi;
  /**
   * Zero means no connected server; getServerVersion treats 0 as not initialized.
   */
  private static int serverVersion;
  private static Context context;
  private static ToughpadApiListener listener;
  private static boolean connectingToService;
  
  private static ServiceConnection mConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      mIToughpadApi = IToughpadApi.Stub.asInterface(service);
      // Cleared before the listener runs, so the listener can call getToughpadApi right away.
      connectingToService = false;
      try {
        serverVersion = mIToughpadApi.getVersion();
        Log.i("ToughpadApi", "Connected to service. Client Version=" + getClientVersion() + ", Server Version=" + serverVersion);
        if(listener != null) {
          listener.onApiConnected(serverVersion);
        }
      }
      catch (RemoteException e) {
        throw new RuntimeException(e);
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      Log.e("ToughpadApi", "Disconnected from service.");
      if(listener != null) {
        listener.onApiDisconnected();
      }
      // Reset only after the listener is told, so getServerVersion still answers inside
      // onApiDisconnected.
      serverVersion = 0;
      mIToughpadApi = null;
      connectingToService = false;
    }
  };
  
  private ToughpadApi() {
    
  }

  public static void initialize(Context context, ToughpadApiListener listener) {
    if(listener == null) {
      throw new IllegalArgumentException("listener cannot be null");
    }
    if(context == null) {
      throw new IllegalArgumentException("context cannot be null");
    }

    if(connectingToService) {
      throw new IllegalStateException("Toughpad API is initializing already");
    }
    if(mIToughpadApi != null) {
      throw new IllegalStateException("Toughpad API is already initialized");
    }
    
    // Keeping the application context rather than the caller's avoids holding an Activity beyond
    // its life, and the same context is later used to unbind.
    ToughpadApi.context = context.getApplicationContext();
    Context applicationContext = ToughpadApi.context;
    Log.i("ToughpadApi", "bindService");
    ToughpadApi.listener = listener;
    
    Log.i("ToughpadApi", "bindService:setPackage");
    Intent serviceIntent = new Intent(BIND_ACTION);
    serviceIntent.setPackage("com.zennolor.toughpad.android.service");
    if(!applicationContext.bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE)) {
      throw new RuntimeException("Could not connect to Toughpad API Service. Verify that that Toughpad API Service is installed on the device and try again.");
    }
    // Set only once bindService succeeded; a failed bind leaves the flag false and the interface
    // null, so initialize can be retried.
    connectingToService = true;
  }
  
  public static boolean isAlreadyInitialized(){
    return mIToughpadApi != null;
  }

  public static int getClientVersion() {
    return 1;
  }
  
  public static int getServerVersion() {
    if(serverVersion == 0) {
      throw new IllegalStateException("The API has not been initialized");
    }
    return serverVersion;
  }

  /**
   * Unbinds also after the service went away, as the binding stays. Does nothing before
   * initialize, after destroy, or while a bind is still pending.
   */
  public static void destroy() {
    if (context != null && !connectingToService) {
      Log.i("ToughpadApi", "unbindService");
      context.unbindService(mConnection);
      // Clearing the interface and context lets isAlreadyInitialized report false and initialize
      // run again.
      mIToughpadApi = null;
      serverVersion = 0;
      context = null;
    }
  }
  
  public static IToughpadApi getToughpadApi() {
    if(connectingToService) {
      throw new RuntimeException("Toughpad API initialization is in progress");
    }
    if(mIToughpadApi == null) {
      throw new RuntimeException("Toughpad API is not initialized");
    }
    return mIToughpadApi;
  }
}
