package com.brasalio.wifiswitcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.RestrictionsManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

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
        // InnoLogger leaves its database open; the host's leak reports would bury the output.
        dalvik.system.CloseGuard.setEnabled(false);
        context = RuntimeEnvironment.getApplication();
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        setRestrictions(new Bundle());
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    protected void setRestrictions(Bundle restrictions) {
        RestrictionsManager restrictionsManager = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
        shadowOf(restrictionsManager).setApplicationRestrictions(restrictions);
    }
}
