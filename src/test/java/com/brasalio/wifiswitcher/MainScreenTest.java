/*
 * Checks the main screen under Robolectric: the defaults and start-up effects on a fresh install,
 * and the preferred list and its background height. It also covers scans on resume and on the Scan
 * button with the switch to a stronger saved network, how a managed config is stored and shown,
 * the About dialog and the log viewer. Each test prepares preferences, restrictions or the shadow
 * WifiManager first, builds MainActivity, and reads views through the static text and items
 * helpers, which other tests reuse.
 */
package com.brasalio.wifiswitcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainScreenTest extends HostTestBase {

    @Test
    public void freshInstallShowsDefaultsEnablesBootAndSchedulesAlarmOnce() {
        // WiFi starts off, so the check below shows that opening the screen turns it on.
        wifiManager.setWifiEnabled(false);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("-70db", text(activity, R.id.header_text_switch_rssi_value));
        assertEquals("900 sec (15 min)", text(activity, R.id.header_text_scan_interval_value));
        assertEquals("No", text(activity, R.id.header_text_managed_config_value));
        assertEquals("No", text(activity, R.id.header_text_license_key_valid_value));
        assertTrue(wifiManager.isWifiEnabled());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(context, BootReceiver.class)));
        // A second start leaves the alarm as it is, even with another interval saved.
        prefs().edit().putInt("SCAN_INTERVAL", 600).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        List<ScheduledAlarm> alarms = alarms().getScheduledAlarms();
        assertEquals(1, alarms.size());
        // 900_000 ms is the 900 s default shown above; 600_000 would mean the newly saved 600 s
        // had replaced it.
        assertEquals(900_000L, alarms.get(0).getIntervalMs());
    }

    @Test
    public void moreThanTwoSavedSSIDsGrowTheBackground() throws Exception {
        // The background's height with no saved SSIDs, measured on a separate first screen as the
        // base for the comparison.
        int plain = Robolectric.buildActivity(MainActivity.class).setup().get()
                .findViewById(R.id.preferred_networks_background).getLayoutParams().height;
        saveSSIDs("Home", "Lab", "Office", "Shop");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // With four saved SSIDs, the background is expected to be exactly 150 taller than that
        // base.
        assertEquals(plain + 150, activity.findViewById(R.id.preferred_networks_background).getLayoutParams().height);
        assertEquals(Arrays.asList("Home", "Lab", "Office", "Shop"), items(activity, R.id.preferred_networks_list_view));
    }

    @Test
    public void scanOnResumeAndButtonListsNetworksAndSwitchesToPreferred() throws Exception {
        // Granting location first keeps the screen from sending the user to PermissionsActivity,
        // so the scan runs on resume.
        grantLocation();
        saveSSIDs("Home", "Office");
        configure("Office");
        int home = configure("Home");
        connectedTo("Office");
        // The scan holds a duplicate Cafe and a blank SSID. Office is the current network at -71,
        // and Home at -60 is the only saved network above -70.
        scanFinds("Office", -71, "Cafe", -40, "", -30, "Cafe", -45, "Home", -60);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The list keeps first appearances in scan order and drops the blank name and the second
        // Cafe, so 5 results become 3.
        assertEquals(Arrays.asList("Office", "Cafe", "Home"), items(activity, R.id.available_networks_list_view));
        assertEquals(home, (int) shadowOf(wifiManager).getLastEnabledNetwork().first);
        assertEquals("\"Home\"", wifiManager.getConnectionInfo().getSSID());
        // The header shows the new connection's SSID as WifiInfo returns it, with quotes.
        assertEquals("\"Home\"", text(activity, R.id.header_text_current_network_value));

        scanFinds("Lab", -80);
        activity.findViewById(R.id.button_scan).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A button scan replaces the whole list rather than adding to it.
        assertEquals(Arrays.asList("Lab"), items(activity, R.id.available_networks_list_view));
    }

    @Test
    public void managedConfigurationIsStoredButUsedOnlyWithValidLicence() throws Exception {
        Bundle restrictions = new Bundle();
        // Comma-separated with uneven spaces; the stored list is expected to be trimmed to Home,
        // Office, Lab.
        restrictions.putString("KEY_SSID_LIST", "Home, Office,Lab");
        restrictions.putString("KEY_LICENSE_KEY", "ABC-123");
        restrictions.putInt("KEY_SCAN", 600);
        // An RSSI of 0 is expected not to be stored, as with -5 in BackgroundTest.
        restrictions.putInt("KEY_RSSI", 0);
        setRestrictions(restrictions);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(Arrays.asList("Home", "Office", "Lab"), ObjectSerializer.deserialize(prefs().getString("MDM_SSID_LIST", "")));
        assertEquals("ABC-123", prefs().getString("MDM_LICENSE_KEY", ""));
        assertEquals(600, prefs().getInt("MDM_SCAN_INTERVAL", 0));
        assertFalse(prefs().contains("MDM_RSSI"));
        assertEquals("Yes", text(activity, R.id.header_text_managed_config_value));
        assertEquals("ABC-123", text(activity, R.id.header_text_license_key_value));
        // The managed 600 is stored, but the header still shows the 900 s default because no valid
        // licence is recorded.
        assertEquals("900 sec (15 min)", text(activity, R.id.header_text_scan_interval_value));
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // Settings is left out of the menu under a managed config, while Send Log stays.
        assertNull(menu.findItem(R.id.settings));
        assertNotNull(menu.findItem(R.id.sendLog));
    }

    @Test
    public void aboutShowsDialog() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        shadowOf(activity).clickMenuItem(R.id.about);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Compared with the app's own string resources, so the test does not depend on their
        // wording.
        assertEquals(activity.getString(R.string.about_title), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.about_text), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void viewLogListsEveryRowOldestFirst() {
        // Clicking View Log only records the intent for LogViewActivity, and the test builds that
        // activity from it. The rows checked below come from starting MainActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.viewLog);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(LogViewActivity.class.getName(), started.getComponent().getClassName());

        LogViewActivity log = Robolectric.buildActivity(LogViewActivity.class, started).setup().get();

        List<String> rows = items(log, R.id.logListView);
        // Nine rows, all written by that one start of the main screen.
        assertEquals(9, rows.size());
        assertEquals("Rows: 9", log.getTitle().toString());
        assertEquals("1:WIFI_SWITCHER:MAIN:MAIN: onCreate", rows.get(0));
        // Row ids run from 1 to 9, top to bottom, so the oldest row comes first.
        assertEquals("9:WIFI_SWITCHER:MAIN:MAIN: loadSharedPreferences", rows.get(8));
    }

    static String text(Activity activity, int id) {
        // Throws ClassCastException if the view is not a TextView, and NullPointerException if the
        // id is not in the layout.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static List<String> items(Activity activity, int id) {
        ListAdapter adapter = ((ListView) activity.findViewById(id)).getAdapter();
        List<String> items = new ArrayList<>();
        // A list whose adapter was never set reads as empty instead of failing, and each item
        // becomes text through String.valueOf.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) items.add(String.valueOf(adapter.getItem(i)));
        return items;
    }
}
