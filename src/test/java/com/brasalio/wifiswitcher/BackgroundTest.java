/*
 * Drives the app's background paths under Robolectric: scan-result broadcasts that should or
 * should not move the device to a saved network, the alarm that hands work to MyService, and the
 * boot broadcast. Each test sets up saved SSIDs, configured networks, the current connection and
 * scan results through HostTestBase, then sends a broadcast. It idles the main looper so the
 * receivers run, then checks the last network the shadow WifiManager enabled, the connection,
 * pending jobs, preferences or alarms.
 */
package com.brasalio.wifiswitcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;

public class BackgroundTest extends HostTestBase {

    /**
     * Robolectric queues the broadcast on the paused main looper, and idling it delivers the
     * intent to the receivers before the test checks anything.
     */
    private void broadcastScanResults() {
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void manifestReceiverSwitchesToStrongPreferredNetwork() throws Exception {
        // Office is configured first so the two networks get different ids, and the id check below
        // can tell them apart. At -70, Home sits exactly on the default switch level, which the
        // main screen shows as -70db. Office at -71 is below it, so the test expects a switch to
        // Home.
        saveSSIDs("Home", "Office");
        configure("Office");
        int home = configure("Home");
        connectedTo("Office");
        scanFinds("Office", -71, "Home", -70);

        broadcastScanResults();

        assertEquals(home, (int) shadowOf(wifiManager).getLastEnabledNetwork().first);
        // The new connection is expected back in the quoted form that configure saved.
        assertEquals("\"Home\"", wifiManager.getConnectionInfo().getSSID());
    }

    @Test
    public void weakOrCurrentPreferredNetworkIsNotSwitchedTo() throws Exception {
        saveSSIDs("Home", "Office");
        configure("Office");
        configure("Home");
        connectedTo("Home");
        scanFinds("Home", -40, "Office", -71);

        broadcastScanResults();

        // Null means enableNetwork was never called: Home at -40 is already the connection, and
        // Office at -71 is too weak.
        assertNull(shadowOf(wifiManager).getLastEnabledNetwork());

        // Another strong preferred network later in the scan does not pull the device off Home.
        scanFinds("Home", -40, "Office", -50);
        broadcastScanResults();
        assertNull(shadowOf(wifiManager).getLastEnabledNetwork());
    }

    @Test
    public void onlyAConfiguredNetworkOfTheExactNameIsSwitchedTo() throws Exception {
        saveSSIDs("Home");
        connectedTo("HomeGuest");
        // Home is saved but not yet configured on the device, so there is no network id to switch
        // to. HomeGuest, the current connection, is stronger but not saved.
        scanFinds("Home", -50, "HomeGuest", -40);

        broadcastScanResults();
        assertNull(shadowOf(wifiManager).getLastEnabledNetwork());

        int home = configure("Home");
        // Both names are now configured, and only the entry named exactly Home may be enabled.
        configure("HomeGuest");
        broadcastScanResults();
        assertEquals(home, (int) shadowOf(wifiManager).getLastEnabledNetwork().first);
    }

    @Test
    public void alarmHandsOverToServiceThatTurnsWifiOnAndScans() throws Exception {
        // Setting up MainActivity schedules the repeating alarm that this test fires.
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowAlarmManager alarms = alarms();
        // Results must exist before the scan, because the shadow's startScan only broadcasts
        // SCAN_RESULTS when it has some, and scanStarted looks for that broadcast.
        scanFinds("Home", -60);
        wifiManager.setWifiEnabled(false);

        // The alarm is expected only to enqueue a job with MyService.JOB_ID, with no scan started
        // yet.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(MyService.JOB_ID, jobs.getAllPendingJobs().get(0).getId());
        assertFalse(scanStarted());
        // JobIntentService runs the work on a worker thread that has no looper.
        MyService service = Robolectric.buildService(MyService.class).create().get();
        // Calling onHandleWork on a plain thread and joining it checks that the work needs no
        // looper of its own. The idle afterwards delivers the broadcasts it sent.
        Thread worker = new Thread(() -> service.onHandleWork(new Intent()));
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(wifiManager.isWifiEnabled());
        assertTrue(scanStarted());
    }

    @Test
    public void bootTrimsLogCopiesRestrictionsAndSchedulesSavedInterval() throws Exception {
        // In a fresh table the 5010 inserts take ids 1 to 5010, which are the numbers the trim
        // check below relies on.
        SQLiteDatabase db = context.openOrCreateDatabase("InnoLog", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS log (id INTEGER PRIMARY KEY, tag VARCHAR, tag2 VARCHAR, msg VARCHAR)");
        db.beginTransaction();
        for (int i = 0; i < 5010; i++) db.execSQL("INSERT INTO log (tag, tag2, msg) VALUES ('T', 'T2', 'old')");
        db.setTransactionSuccessful();
        db.endTransaction();
        // A saved interval of 600 s, which the boot alarm is expected to use rather than the
        // managed 300.
        prefs().edit().putInt("SCAN_INTERVAL", 600).commit();
        Bundle restrictions = new Bundle();
        restrictions.putString("KEY_SSID_LIST", "Home, Office");
        restrictions.putInt("KEY_SCAN", 300);
        // A negative RSSI from the managed config is expected not to be stored.
        restrictions.putInt("KEY_RSSI", -5);
        setRestrictions(restrictions);

        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        // Rows 5011 and 5012 are the boot's own; ids below 5012 - 5000 are trimmed.
        assertEquals(12, (int) android.database.DatabaseUtils.longForQuery(db, "SELECT MIN(id) FROM log", null));
        assertEquals(Arrays.asList("Home", "Office"), ObjectSerializer.deserialize(prefs().getString("MDM_SSID_LIST", "")));
        assertEquals(300, prefs().getInt("MDM_SCAN_INTERVAL", 0));
        assertFalse(prefs().contains("MDM_RSSI"));
        // The saved 600 s becomes a 600_000 ms alarm interval, and the managed 300 is not used
        // here.
        assertEquals(600_000L, alarms().getNextScheduledAlarm().getIntervalMs());
        // Work the boot queued as AsyncTasks waits in the paused executor until runAll, which this
        // test never calls.
        assertTrue(background.hasQueuedTasks());
    }
}
