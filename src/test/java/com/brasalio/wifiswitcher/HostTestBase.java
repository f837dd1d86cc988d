/*
 * Base of the Robolectric tests. Before each test it fetches the application context and
 * WifiManager, installs empty restrictions, and routes every AsyncTask into a
 * PausedExecutorService that runs only on runAll. Its helpers fake what the device sees: scan
 * results, configured networks, the connection, granted permissions and restrictions. They also
 * read back what the app left behind: preferences, alarms and sent broadcasts.
 */
package com.brasalio.wifiswitcher;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host's part under Robolectric: an unmanaged device (empty restrictions) and AsyncTasks that
 * run only when a test says so.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {

    protected Context context;
    protected WifiManager wifiManager;
    protected PausedExecutorService background;

    @Before
    public void setUpHost() {
        context = RuntimeEnvironment.getApplication();
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // This is set again before each test, so a managed config never carries over. Tests that
        // need one call setRestrictions after this.
        setRestrictions(new Bundle());
        background = new PausedExecutorService();
        // AsyncTasks now wait in background until a test calls runAll, so a test can check state
        // both before and after they run.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /** The device grants the location group: fine and coarse. */
    protected void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** What the WiFi hardware finds; Robolectric's startScan broadcasts SCAN_RESULTS when there are any. */
    protected void scanFinds(Object... ssidAndLevel) {
        List<ScanResult> results = new ArrayList<>();
        // Arguments come in SSID, level pairs, so ("Home", -60, "Lab", -80) gives two results. An
        // odd count throws ArrayIndexOutOfBoundsException, and a wrong type throws
        // ClassCastException.
        for (int i = 0; i < ssidAndLevel.length; i += 2) {
            ScanResult result = new ScanResult();
            result.SSID = (String) ssidAndLevel[i];
            result.level = (Integer) ssidAndLevel[i + 1];
            results.add(result);
        }
        // Replaces any earlier results, so each call fully sets what the next scan returns.
        shadowOf(wifiManager).setScanResults(results);
    }

    /** Saves a network in the device's WiFi configuration and returns its network id. */
    protected int configure(String ssid) {
        WifiConfiguration configuration = new WifiConfiguration();
        // Stored with quotes, the form WifiConfiguration uses for a plain-text SSID.
        configuration.SSID = "\"" + ssid + "\"";
        // The id comes from the shadow WifiManager and is what tests compare with
        // getLastEnabledNetwork().
        return wifiManager.addNetwork(configuration);
    }

    protected void connectedTo(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifiManager).setConnectionInfo(info);
    }

    protected ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    protected SharedPreferences prefs() {
        // The same file name and mode on each call, so tests can write settings the app reads and
        // read back what it wrote.
        return context.getSharedPreferences("com.brasalio.wifiswitcher", Context.MODE_PRIVATE);
    }

    protected void saveSSIDs(String... ssids) throws Exception {
        // Kept as an ArrayList and serialized with ObjectSerializer into SSID_LIST, the form tests
        // later turn back with deserialize.
        prefs().edit().putString("SSID_LIST", ObjectSerializer.serialize(new ArrayList<>(Arrays.asList(ssids)))).commit();
    }

    protected boolean scanStarted() {
        // Any SCAN_RESULTS broadcast sent so far counts, including ones a test sent itself. It
        // therefore only shows a scan when checked before such a broadcast.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) return true;
        }
        return false;
    }

    protected void setRestrictions(Bundle restrictions) {
        RestrictionsManager restrictionsManager = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
        // Replaces what RestrictionsManager returns to the app from now on.
        shadowOf(restrictionsManager).setApplicationRestrictions(restrictions);
    }
}
