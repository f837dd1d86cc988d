/*
 * Works the settings screen: adding and removing preferred SSIDs, saving the switch RSSI and scan
 * interval, and the checks that refuse blank or duplicate names and zero or empty numbers. The
 * first test enters through the main screen's menu and goes back to confirm the main screen shows
 * the new values. add and type fill fields with setText and press buttons.
 */
package com.brasalio.wifiswitcher;

import static com.brasalio.wifiswitcher.MainScreenTest.items;
import static com.brasalio.wifiswitcher.MainScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class SettingsTest extends HostTestBase {

    @Test
    public void settingsFromMenuChangeWhatTheMainScreenShows() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(main.get()).clickMenuItem(R.id.settings);
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        // main is paused while settings is in front, so its later resume rereads the saved values.
        main.pause();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();

        add(settings, "Office");
        add(settings, "Home");
        add(settings, "Lab");
        // The SSID field is emptied after each accepted add.
        assertEquals("", text(settings, R.id.ssidSetting));
        ListView list = settings.findViewById(R.id.preferred_networks_list_view);
        // The list shows the three names alphabetically as Home, Lab, Office, so clicking position
        // 1 removes Lab.
        list.performItemClick(null, 1, 1);
        assertEquals(Arrays.asList("Home", "Office"), items(settings, R.id.preferred_networks_list_view));
        // The removal is saved to SSID_LIST at once, before the Save button is pressed.
        assertEquals(Arrays.asList("Home", "Office"), ObjectSerializer.deserialize(prefs().getString("SSID_LIST", "")));
        // Typed as a positive 65 and later shown as -65db.
        type(settings, R.id.rssiSetting, "65");
        type(settings, R.id.scanInterval, "600");
        settings.findViewById(R.id.settings_save_button).performClick();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // The Up button is handled and finishes the screen.
        assertTrue(settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(settings.isFinishing());

        // Resuming main picks up the saved values, and 600 s shows as 10 min.
        main.resume();
        assertEquals("-65db", text(main.get(), R.id.header_text_switch_rssi_value));
        assertEquals("600 sec (10 min)", text(main.get(), R.id.header_text_scan_interval_value));
        assertEquals(Arrays.asList("Home", "Office"), items(main.get(), R.id.preferred_networks_list_view));
    }

    @Test
    public void blankOrDuplicateSSIDAndNonPositiveValuesAreRefused() throws Exception {
        saveSSIDs("Home");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        add(settings, "");
        assertEquals("SSID Cannot Be Blank", ShadowToast.getTextOfLatestToast());
        add(settings, "Home");
        assertEquals("Cannot Add Duplicate SSID", ShadowToast.getTextOfLatestToast());
        // A refused duplicate leaves the typed name in the field, unlike an accepted add.
        assertEquals("Home", text(settings, R.id.ssidSetting));
        assertEquals(Arrays.asList("Home"), items(settings, R.id.preferred_networks_list_view));

        // Each pair is RSSI then interval: first a zero RSSI, then an empty interval, and both get
        // the same refusal.
        for (String[] values : new String[][] {{"0", "600"}, {"65", ""}}) {
            type(settings, R.id.rssiSetting, values[0]);
            type(settings, R.id.scanInterval, values[1]);
            settings.findViewById(R.id.settings_save_button).performClick();
            assertEquals("Must configure a Scan Interval and RSSI greater than 0", ShadowToast.getTextOfLatestToast());
        }
        // Neither refused save wrote RSSI or SCAN_INTERVAL.
        assertFalse(prefs().contains("RSSI"));
        assertFalse(prefs().contains("SCAN_INTERVAL"));
    }

    private static void add(SettingsActivity settings, String ssid) {
        type(settings, R.id.ssidSetting, ssid);
        settings.findViewById(R.id.settings_add_button).performClick();
    }

    private static void type(SettingsActivity settings, int id, String value) {
        ((TextView) settings.findViewById(id)).setText(value);
    }
}
