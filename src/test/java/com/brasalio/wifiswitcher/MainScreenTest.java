package com.brasalio.wifiswitcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

public class MainScreenTest extends HostTestBase {

    @Test
    public void freshInstallShowsDefaultsEnablesBootAndSchedulesAlarm() {
        wifiManager.setWifiEnabled(false);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("-70db", text(activity, R.id.header_text_switch_rssi_value));
        assertEquals("900 sec (15 min)", text(activity, R.id.header_text_scan_interval_value));
        assertEquals("No", text(activity, R.id.header_text_managed_config_value));
        assertEquals("No", text(activity, R.id.header_text_license_key_valid_value));
        assertTrue(wifiManager.isWifiEnabled());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(context, BootReceiver.class)));
        List<ScheduledAlarm> alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(900_000L, alarms.get(0).getIntervalMs());
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
