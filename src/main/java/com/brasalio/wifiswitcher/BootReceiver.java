/*
 * Runs once the device finishes booting. It logs the event, trims the local log, copies any
 * managed-configuration values into shared preferences, starts a license check and arms a
 * repeating alarm that fires MyAlarmReceiver. The context of the current broadcast is kept in the
 * field c, which loadRestrictions and scheduleAlarm both read, so onReceive must set it before
 * calling either. Restriction values land under MDM_-prefixed keys in the
 * "com.brasalio.wifiswitcher" preferences file, and the alarm period is read from SCAN_INTERVAL in
 * that same file.
 */
package com.brasalio.wifiswitcher;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

public class BootReceiver extends BroadcastReceiver {

    public static final String TAG = "WIFI_SWITCHER";
    public static final String TAG2 = "BOOT_RECEIVER";
    Context c;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action delivered to this receiver is ignored, so nothing is logged or
        // scheduled for it.
        if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {

            // Stored in the field because the helper methods take no context parameter; it belongs
            // to this broadcast only.
            c = context;

            InnoLogger.Log(context, TAG, TAG2, "onReceive");

            // Trimming runs on every boot, after this boot's first log row has been written.
            InnoLogger.TrimLog(context);

            RestrictionsManager myRestrictionsMgr =
                    (RestrictionsManager) c
                            .getSystemService(Context.RESTRICTIONS_SERVICE);
            // An empty bundle makes loadRestrictions return false, which is logged as a
            // non-managed application.
            Bundle appRestrictions = myRestrictionsMgr.getApplicationRestrictions();

            if (loadRestrictions(appRestrictions)) {
                InnoLogger.Log(c, TAG, TAG2, "ON_RECEIVE: RESTRICTIONS: LOADED IN APP CONFIG");
            } else {
                InnoLogger.Log(c, TAG, TAG2, "ON_RECEIVE: RESTRICTIONS: NOT A MANAGED APPLICATION");
            }

            new LicenseCheck(context).execute();

            // The alarm is scheduled whether or not any restrictions were found.
            scheduleAlarm();
        }
    }

    /**
     * Builds a broadcast PendingIntent for MyAlarmReceiver under its REQUEST_CODE. Because
     * FLAG_UPDATE_CURRENT reuses a matching pending intent, calling this again replaces the
     * earlier schedule rather than adding a second alarm.
     */
    public void scheduleAlarm() {
        InnoLogger.Log(c, TAG, TAG2, "scheduleAlarm");
        Intent intent = new Intent(c, MyAlarmReceiver.class);
        PendingIntent pIntent = PendingIntent.getBroadcast(c, MyAlarmReceiver.REQUEST_CODE,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The first firing is due at once, at the current wall-clock time, and RTC_WAKEUP wakes
        // the device for it.
        long firstMillis = System.currentTimeMillis();
        AlarmManager alarmManager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        SharedPreferences prefs = c.getSharedPreferences("com.brasalio.wifiswitcher", Context.MODE_PRIVATE);
        // SCAN_INTERVAL is stored in seconds and converted to milliseconds: the default of 15*60 =
        // 900 seconds gives 900000 ms.
        long interval = (prefs.getInt("SCAN_INTERVAL", 15*60)*1000);
        InnoLogger.Log(c, TAG, TAG2, "SCAN_INTERVAL:" + Long.toString(interval));
        // Inexact repeating lets the system shift and batch firings, so the period is only
        // approximate.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, firstMillis,
                interval, pIntent);
    }

    /**
     * Copies recognized keys from the managed-configuration bundle into preferences. Returns true
     * whenever the bundle has at least one key, even if every value was rejected or unrecognized.
     */
    private boolean loadRestrictions(Bundle restrictions) {

        SharedPreferences prefs = c.getSharedPreferences("com.brasalio.wifiswitcher", Context.MODE_PRIVATE);
        ArrayList<String> ssidList = new ArrayList<>();

        try {
            // If deserializing the stored SSIDLIST fails, the stack trace is printed and ssidList
            // stays the empty list created above.
            ssidList = (ArrayList<String>) ObjectSerializer.deserialize(prefs.getString("SSIDLIST", ObjectSerializer.serialize(new ArrayList<String>())));
        } catch (Exception e ) {
            e.printStackTrace();
        }

        Set<String> keys = restrictions.keySet();

        InnoLogger.Log(c, TAG, TAG2, "LOAD_RESTRICTIONS: Entering Load Restrictions");

        if (keys.isEmpty()) {
            InnoLogger.Log(c, TAG, TAG2, "LOAD_RESTRICTIONS: Empty Key Set");
            return false;
        }

        Object o;

        for(String k : keys) {
            o = restrictions.get(k);
            switch (k) {

                case "KEY_LICENSE_KEY":
                    InnoLogger.Log(c, TAG, TAG2, "LOAD_RESTRICTIONS: KEY:KEY_LICENSE_KEY");
                    // Whatever type the value has, its string form is what gets stored.
                    String slic = o.toString();
                    prefs.edit().putString("MDM_LICENSE_KEY", slic).apply();
                    break;
                case "KEY_RSSI":
                    InnoLogger.Log(c, TAG, TAG2, "LOAD_RESTRICTIONS: KEY:KEY_RSSI VALUE:" + o.toString());
                    // The cast runs before the try block, so a value that is not an Integer throws
                    // out of loadRestrictions instead of reaching the catch below.
                    int rssi = (int)o;
                    try {
                        // Zero and negative values are refused and leave any earlier MDM_RSSI in
                        // place.
                        if (rssi > 0) {
                            prefs.edit().putInt("MDM_RSSI", rssi).apply();
                            InnoLogger.Log(c, TAG, TAG2, "LOAD_RESTRICTIONS: MDM RSSI Saved");
                        }
                        else {
                            InnoLogger.Log(c, TAG, TAG2, "LOAD_RESTRICTIONS: MDM_RSSI_VALUE_BAD");
                        }
                    }
                    catch (Exception e) {
                        InnoLogger.Log(c, TAG, TAG2, "LOAD_RESTRICTIONS: MDM_TRY_CATCH_SAVE_SETTINGS");
                        e.printStackTrace();
                    }
                    break;

                case "KEY_SCAN":
                    InnoLogger.Log(c, TAG, TAG2, "LOAD_RESTRICTIONS: KEY:KEY_SCAN VALUE:" + o.toString());
                    int scan = (int)o;
                    try {
                        // Same rule as KEY_RSSI: only a positive interval overwrites
                        // MDM_SCAN_INTERVAL.
                        if (scan > 0) {
                            prefs.edit().putInt("MDM_SCAN_INTERVAL", scan).apply();
                            InnoLogger.Log(c, TAG, TAG2, "LOAD_RESTRICTIONS: MDM SCAN INTERVAL Saved");
                        }
                        else {
                            InnoLogger.Log(c, TAG, TAG2, "LOAD_RESTRICTIONS: MDM_SCAN_INTERVAL_VALUE_BAD");
                        }
                    }
                    catch (Exception e) {
                        InnoLogger.Log(c, TAG, TAG2, "LOAD_RESTRICTIONS: MDM_TRY_CATCH_SAVE_SETTINGS");
                        e.printStackTrace();
                    }
                    break;

                case "KEY_SSID_LIST":
                    InnoLogger.Log(c, TAG, TAG2, "LOAD_RESTRICTIONS: KEY:KEY_SSID_LIST VALUE:" + o.toString());
                    String s = o.toString();
                    // Splits on commas plus any spaces after them: "HomeNet, Office,Guest" becomes
                    // [HomeNet, Office, Guest]. Trailing empty pieces are dropped by split.
                    ArrayList<String> l = new ArrayList<String>(Arrays.asList(s.split(",[ ]*")));
                    try{
                        // Saved under MDM_SSID_LIST as ObjectSerializer's string form, kept apart
                        // from the SSIDLIST read at the top.
                        prefs.edit().putString("MDM_SSID_LIST", ObjectSerializer.serialize(l)).apply();
                        InnoLogger.Log(c, TAG, TAG2, "LOAD_RESTRICTIONS: MDM:UPDATED_SSID_LIST");
                    }
                    catch(Exception e){
                        InnoLogger.Log(c, TAG, TAG2, "LOAD_RESTRICTIONS: MDM:ERROR_UPDATING_PREFERRED_SSID_LIST");
                        e.printStackTrace();
                    }
                    break;


                default:
                    // Unknown keys are logged with their value and otherwise ignored.
                    InnoLogger.Log(c, TAG, TAG2, "LOAD_RESTRICTIONS: NO KEY-VALUE:" + o.toString());
                    break;
            }
        }

        return true;
    }

}
