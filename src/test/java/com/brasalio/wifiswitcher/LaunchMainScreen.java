/*
 * Starts the local server through StandIn and opens MainActivity from a launcher intent. It then
 * lets the queued background work and its main-thread results run, and prints the header values,
 * both network lists and the server's log to standard output. It asserts nothing, so it passes
 * whenever launching and printing throw no exception.
 */
package com.brasalio.wifiswitcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.file.Files;
import java.util.List;

/**
 * The README's start: launches MainActivity as the launcher does on an unmanaged device, with the
 * stand-in server answering the licence check, and prints what the main screen shows. Not a test.
 */
public class LaunchMainScreen extends HostTestBase {

    @Test
    public void launch() throws Exception {
        // try-with-resources closes StandIn at the end, which clears the two URL properties and
        // stops the server process.
        try (StandIn standIn = new StandIn(Files.createTempDirectory("stand-in").toFile())) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(context, MainActivity.class.getName());
            MainActivity screen = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
            // runAll runs the AsyncTasks queued during setup. Idling the main looper afterwards
            // delivers their results to the screen before it is read.
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();

            System.out.println("WiFi Switcher main screen");
            print(screen, "Current network", R.id.header_text_current_network_value);
            print(screen, "Switch RSSI", R.id.header_text_switch_rssi_value);
            print(screen, "Scan interval", R.id.header_text_scan_interval_value);
            print(screen, "Managed", R.id.header_text_managed_config_value);
            print(screen, "License key", R.id.header_text_license_key_value);
            print(screen, "License key valid", R.id.header_text_license_key_valid_value);
            printList(screen, "Preferred networks", R.id.preferred_networks_list_view);
            printList(screen, "Available networks", R.id.available_networks_list_view);
            System.out.println("Stand-in server:");
            // The log holds everything the server printed, including a line for each licence check
            // or upload it handled.
            System.out.print(standIn.log());
        }
    }

    private static void print(MainActivity screen, String label, int id) {
        // Reuses MainScreenTest's helper, so a missing or non-text view fails here the same way it
        // does there.
        System.out.println("  " + label + ": " + MainScreenTest.text(screen, id));
    }

    private static void printList(MainActivity screen, String label, int id) {
        List<String> items = MainScreenTest.items(screen, id);
        System.out.println("  " + label + " (" + items.size() + "):");
        for (String item : items) System.out.println("    " + item);
    }
}
