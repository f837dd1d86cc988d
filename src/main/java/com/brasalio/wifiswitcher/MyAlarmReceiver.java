package com.brasalio.wifiswitcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fires on each alarm and passes the work to MyService, whose job outlives onReceive.
 */
public class MyAlarmReceiver extends BroadcastReceiver {

    public static final String TAG = "WIFI_SWITCHER";
    public static final String TAG2 = "MY_ALARM_RECEIVER";

    /**
     * Used by scheduleAlarm for both lookup and creation. Both must use it for the duplicate check
     * to find the alarm.
     */
    public static final int REQUEST_CODE = 12345;   // need this to check if alarm already exists
    @Override
    public void onReceive(Context context, Intent intent) {

        // Hand the processing over to MyService
        MyService.enqueueWork(context, new Intent(context, MyService.class));

        InnoLogger.Log(context, TAG, TAG2, "onReceive");


    }

}
