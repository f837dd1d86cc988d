/*
 * Follows a first start without location permission: the main screen opens PermissionsActivity,
 * and the Location button asks for fine location. Only after the grant can the user close the
 * screen, and the scan comes when the main screen resumes.
 */
package com.brasalio.wifiswitcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PermissionsTest extends HostTestBase {

    @Test
    public void mainScreenAsksForLocationAndScansOnceGranted() {
        scanFinds("Home", -60);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), started.getComponent().getClassName());
        // Pausing main mirrors the screen going behind PermissionsActivity, so the later resume is
        // what triggers the scan.
        main.pause();
        PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class, started).setup().get();
        Button location = permissions.findViewById(R.id.locationButton);
        Button close = permissions.findViewById(R.id.closeButton);
        assertFalse(close.isEnabled());

        location.performClick();
        String[] asked = shadowOf(permissions).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, asked);
        // The grant is applied to the shadow application before the result is delivered, so a
        // check of the real permission state also sees it.
        grantLocation();
        permissions.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_GRANTED});

        assertFalse(location.isEnabled());
        assertTrue(close.isEnabled());
        close.performClick();
        assertTrue(permissions.isFinishing());
        // Closing alone starts no scan; only the main screen's resume below does.
        assertFalse(scanStarted());
        main.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scanStarted());
    }
}
