package com.brasalio.wifiswitcher;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

/**
 * Runs on each alarm: turns WiFi on if needed and starts a scan. Results reach MainActivity's
 * receiver only while it is registered.
 */
public class MyService extends JobIntentService {

    public static final String TAG = "WIFI_SWITCHER";
    public static final String TAG2 = "MY_SERVICE";
    /**
     * Unique job ID for this service.
     */
    public static final int JOB_ID = 153;


    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueWork(Context context, Intent work) {
        // JOB_ID must stay the same for every enqueue of this class.
        enqueueWork(context, MyService.class, JOB_ID, work);
        InnoLogger.Log(context, TAG, TAG2, "enqueuework");
    }

    @Override
    public void onDestroy(){

        super.onDestroy();
        InnoLogger.Log(this, TAG, TAG2, "onDestroy");

    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {

        InnoLogger.Log(this, TAG, TAG2, "onHandleWork");


        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        // Make sure WIFI is On. The work runs on a worker thread without a looper, so the toast is
        // shown from the main thread.
        if (!wifiManager.isWifiEnabled()) {
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(this, "Turning WiFi ON...", Toast.LENGTH_LONG).show());
            wifiManager.setWifiEnabled(true);
        }

        WifiInfo info = wifiManager.getConnectionInfo();
        InnoLogger.Log(this, TAG, TAG2, "CURRENT_NETWORK: "+info.getSSID());
        wifiManager.startScan();

    }

}
