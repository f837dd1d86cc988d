/*
 * Runs the licence check and log upload against a local HTTP server. Each test starts a fresh
 * StandIn in its own temporary folder and closes it afterwards. It triggers work through the app,
 * then runs the paused AsyncTasks and idles the main looper before reading the server's log, the
 * preferences or the uploaded file.
 */
package com.brasalio.wifiswitcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

public class ServersTest extends HostTestBase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandIn standIn;

    @Before
    public void startStandIn() throws Exception {
        // A new server per test restarts its upload counter, so the first upload in a test is
        // log-upload-1.txt.
        standIn = new StandIn(folder.getRoot());
    }

    @After
    public void stopStandIn() {
        standIn.close();
    }

    private void runBackgroundWork() {
        // The queued AsyncTasks run first, then the idle lets their main-thread results land.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mainScreenLicenceCheckIsAnsweredInvalid() throws Exception {
        Bundle restrictions = new Bundle();
        restrictions.putString("KEY_LICENSE_KEY", "ABC-123");
        setRestrictions(restrictions);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        runBackgroundWork();

        // unknown is the serial the app sends under Robolectric, and a non-empty key gets
        // license_invalid.
        assertTrue(standIn.log().contains("/api/devices unknown: license_invalid"));
        // The getter defaults to true, so false shows the app wrote the refusal.
        assertFalse(prefs().getBoolean("LICENSE_VALID", true));
        assertEquals("No", MainScreenTest.text(activity, R.id.header_text_license_key_valid_value));
    }

    @Test
    public void bootLicenceCheckCompletesWithoutListener() throws Exception {
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        runBackgroundWork();

        // With no key configured, the server answers bad_request, and the app is expected to
        // record the licence as invalid with no screen open.
        assertTrue(standIn.log().contains("/api/devices unknown: bad_request"));
        assertFalse(prefs().getBoolean("LICENSE_VALID", true));
    }

    @Test
    public void sendLogDeliversTheLogRows() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        shadowOf(activity).clickMenuItem(R.id.sendLog);
        runBackgroundWork();

        String upload = new String(Files.readAllBytes(new File(folder.getRoot(), "log-upload-1.txt").toPath()));
        // The server writes the serial and app id first, then one line per non-empty log row.
        assertTrue(upload.startsWith("SerialNumber: unknown\nAppId: WIFI\n1:WIFI_SWITCHER:MAIN:MAIN: onCreate\n"));
        assertTrue(upload.contains(":INNOLOGGER:WIFI:SENDING_DATABASE\n"));
    }
}
