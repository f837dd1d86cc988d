/*
 * Runs the app's main screen, which shows the current network, the switch RSSI, the scan interval,
 * the managed and license status, the preferred SSID list and the scan results. onCreate copies
 * any managed restrictions into the shared preferences file, starts an asynchronous license check
 * whose result comes back through onTaskCompleted, loads the settings into fields, schedules a
 * repeating alarm to MyAlarmReceiver and turns WiFi on. refreshDisplay both looks up the views and
 * fills them, so it must run after loadSharedPreferences and before any view field is used.
 * onPostResume registers the scan-results receiver that onPause unregisters.
 */
package com.brasalio.wifiswitcher;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

/**
 * Being an OnTaskCompleted lets this activity be handed to LicenseCheck in onCreate so the check's
 * result can arrive in onTaskCompleted.
 */
public class MainActivity extends AppCompatActivity implements OnTaskCompleted {

    /**
     * Both tags go with every InnoLogger.Log call from this class: TAG names the app and TAG2 this
     * screen.
     */
    public static final String TAG = "WIFI_SWITCHER";
    public static final String TAG2 = "MAIN";             // This is the "tag" associated with each log entry

    /**
     * Request code compared in onRequestPermissionsResult; only results carrying this code start a
     * scan there.
     */
    private final int MY_PERMISSIONS_ACCESS_FINE_LOCATION = 1;

    private WifiManager wifiManager;

    Button closeButton,locationButton;
    TextView currentNetworkTextView,rssiTextView,scanIntervalTextView,managedTextView,licenseKeyTextView,licenseKeyValidTextView;
    /**
     * Filled by loadSharedPreferences and shown by refreshDisplay; savedScanInterval is in seconds
     * and also sets the alarm period, while savedRSSI is stored as a positive number and shown
     * with a minus sign.
     */
    int savedRSSI,savedScanInterval;
    ArrayList<String> savedSSIDList;
    String licenseKey;
    /**
     * managed is decided once in onCreate from the restrictions and picks the menu;
     * licenseKeyValid is re-read from the stored LICENSE_VALID flag on every preference load.
     */
    boolean managed = false, licenseKeyValid = false;
    ListView savedSSIDListView,availableWiFiNetworksListView;
    /**
     * Raw adapter over savedSSIDList, rebuilt on each successful preference load and attached to
     * the preferred networks list by refreshDisplay.
     */
    ArrayAdapter arrayAdapter;
    SharedPreferences sharedPreferences;
    WifiReceiver wifiReceiver;
    ConstraintLayout mainLayout;

    public static final int TRIM_SIZE = 5000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_gui_portrait);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mainLayout = findViewById(R.id.mainLayout);

        InnoLogger.Log(this, TAG, TAG2,  "MAIN: onCreate");

        // Needed for checking Managed Config
        RestrictionsManager restrictionsManager;
        Bundle appRestrictions;

        // Enable Boot Receiver to START service on boot
        ComponentName receiver = new ComponentName(getApplication().getPackageName(), BootReceiver.class.getName());
        PackageManager pm = getPackageManager();
        // Enabling only when the receiver is not already enabled avoids a component state write on
        // every launch; DONT_KILL_APP keeps the running process alive while the setting changes.
        if (pm.getComponentEnabledSetting(receiver)!= PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            getPackageManager().setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }

        // loadRestrictions writes the MDM values into shared preferences before
        // loadSharedPreferences reads them further down, so this order matters.
        restrictionsManager = (RestrictionsManager) this.getSystemService(Context.RESTRICTIONS_SERVICE);
        appRestrictions = restrictionsManager.getApplicationRestrictions();

        // Handling Managed App Restrictions / Managed Configurations
        if (loadRestrictions(appRestrictions)) {
            InnoLogger.Log(this, TAG, TAG2, "MAIN: RESTRICTIONS: LOADED IN APP CONFIG");
            managed = true;
        } else {
            InnoLogger.Log(this, TAG, TAG2, "MAIN: RESTRICTIONS: NOT A MANAGED APPLICATION");
            managed = false;
        }

        // The check finishes later, so the settings loaded just below may be replaced when
        // onTaskCompleted reloads them.
        new LicenseCheck(MainActivity.this,this).execute();


        // A failed load is only logged; savedSSIDList is already a new empty list and the other
        // fields keep their earlier values.
        if (!loadSharedPreferences()) {
            InnoLogger.Log(this, TAG, TAG2, "MAIN: ERROR_LOADING_SHARED_PREFERENCES");

        }

        // Manual display list height adjustment for display purposes
        if (savedSSIDList.size() > 2) {
            // Each SSID past the second adds 75 to the background image height, e.g. 5 SSIDs add
            // 75 * 3 = 225 to the height set in the layout.
            int adjust = 75 * (savedSSIDList.size()-2);
            ImageView background_image = findViewById(R.id.preferred_networks_background);
            InnoLogger.Log(this, TAG, TAG2,  "HEIGHT: "+background_image.getLayoutParams().height);
            int height = adjust + background_image.getLayoutParams().height;
            InnoLogger.Log(this, TAG, TAG2,  "M: "+height);
            background_image.getLayoutParams().height = height;
        }

        // scheduleAlarm has internal check to ensure alarm not duplicated so no worries calling it here on every startup
        // Schedule Recurring ALARM to activate after user-specified seconds
        scheduleAlarm();


        // Must come before currentNetworkTextView is used below and before onPostResume builds the
        // WifiReceiver, because refreshDisplay is where those view fields get assigned.
        refreshDisplay();


        // Make sure WiFi is turned on
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (!wifiManager.isWifiEnabled()) {
            Toast.makeText(getApplicationContext(), "Turning WiFi ON...", Toast.LENGTH_LONG).show();
            // The request is not awaited, so the connection info read just after may still come
            // from before WiFi is up.
            wifiManager.setWifiEnabled(true);
        }

        WifiInfo info = wifiManager.getConnectionInfo();
        // getSSID returns the name as the system reports it, usually wrapped in double quotes, and
        // that text is shown unchanged.
        String currentNetwork = info.getSSID();
        currentNetworkTextView.setText(currentNetwork);

        // Scan Button
        Button scan = findViewById(R.id.button_scan);
        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Results arrive later through the SCAN_RESULTS_AVAILABLE_ACTION broadcast handled
                // by the WifiReceiver registered in onPostResume.
                wifiManager.startScan();
                InnoLogger.Log(getApplicationContext(), TAG, TAG2,  "MAIN: Click-Scanning");
            }
        });

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        InnoLogger.Log(this, TAG, TAG2,  "MAIN: onPostResume");
        // A new receiver is built and registered on every resume and unregistered in onPause, so
        // each registration has a matching removal; it is handed the list and text views that
        // refreshDisplay looked up.
        wifiReceiver = new WifiReceiver(availableWiFiNetworksListView,currentNetworkTextView);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        registerReceiver(wifiReceiver, intentFilter);

        // In case we got back from the settings menu, we need to refresh the display.
        if (!loadSharedPreferences()) {
            InnoLogger.Log(this, TAG, TAG2,  "MAIN: ERROR_LOADING_SHARED_PREFERENCES");
        }

        refreshDisplay();

        // Check for location permissions
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PERMISSION_GRANTED)) {

            // Bring the user to the permissions activity
            Intent permissionsIntent = new Intent(getApplicationContext(), PermissionsActivity.class);
            // The permission screen opens on every resume while fine location is still denied;
            // coming back from it resumes this activity and repeats the check.
            startActivity(permissionsIntent);
        }
        else {
            // Location has been granted
            getWifi();
        }
    }

    /**
     * Called only after fine location was found granted; it then checks coarse location before
     * starting a scan, and the toast tells the user which branch ran.
     */
    private void getWifi(){

        InnoLogger.Log(this, TAG, TAG2,  "MAIN: getWifi");

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PERMISSION_GRANTED) {

            Toast.makeText(this, "Location Permissions Not Enabled (A3)",Toast.LENGTH_SHORT).show();

        } else {
            Toast.makeText(this, "location turned on",Toast.LENGTH_SHORT).show();
           wifiManager.startScan();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        InnoLogger.Log(this, TAG, TAG2,  "MAIN: onPause");
        // Balances the registerReceiver in onPostResume so the receiver does not stay registered
        // while the screen is paused.
        unregisterReceiver(wifiReceiver);

    }

    //Used to check result of Request Location Permissions
    //If location permissions granted, code will return 0 and we can proceed to do the scan
    //else we return message telling user to enable location permissions
    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Check Permissions Now
        if (requestCode == MY_PERMISSIONS_ACCESS_FINE_LOCATION) {
            // An empty grantResults counts as a denial, as does any value other than
            // PERMISSION_GRANTED in the first slot.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Location Permission Granted",Toast.LENGTH_SHORT).show();
                wifiManager.startScan();
            } else {
                Toast.makeText(this, "Location Permissions Not Enabled (A4)",Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Refreshes the settings and the saved networks list displayed in main screen
    private void refreshDisplay() {
        // Views are looked up again on every call; the rest of the class relies on this method to
        // set the view fields before they are used.
        currentNetworkTextView = findViewById(R.id.header_text_current_network_value);
        rssiTextView = findViewById(R.id.header_text_switch_rssi_value);
        scanIntervalTextView = findViewById(R.id.header_text_scan_interval_value);
        managedTextView = findViewById(R.id.header_text_managed_config_value);
        licenseKeyTextView = findViewById(R.id.header_text_license_key_value);
        licenseKeyValidTextView = findViewById(R.id.header_text_license_key_valid_value);
        savedSSIDListView = findViewById(R.id.preferred_networks_list_view);
        availableWiFiNetworksListView = findViewById(R.id.available_networks_list_view);


        // savedRSSI is kept positive, so 70 displays as "-70db".
        String rssiString = "-" + savedRSSI + "db";
        rssiTextView.setText(rssiString);


        // Integer division truncates, e.g. 900 gives "900 sec (15 min)" and 90 gives "90 sec (1
        // min)".
        long minutes = savedScanInterval/60;
        String timeString = savedScanInterval + " sec ("+ minutes + " min)";
        scanIntervalTextView.setText(timeString);

        if (managed)
            managedTextView.setText("Yes");
        else
            managedTextView.setText("No");

        // Only the licensed branch of loadSharedPreferences and the KEY_LICENSE_KEY restriction
        // assign licenseKey, so without either it keeps its prior value.
        licenseKeyTextView.setText(licenseKey);
        if (licenseKeyValid)
            licenseKeyValidTextView.setText("Yes");
        else
            licenseKeyValidTextView.setText("No");

        // Attaches the adapter built by the last successful preference load, showing savedSSIDList
        // as that load produced it.
        savedSSIDListView.setAdapter(arrayAdapter);

    }

    private boolean loadSharedPreferences() {

        InnoLogger.Log(this, TAG, TAG2,  "MAIN: loadSharedPreferences");
        // Same file and mode as loadRestrictions uses, which is how the MDM_ keys written there
        // reach this method.
        sharedPreferences = getSharedPreferences("com.brasalio.wifiswitcher", Context.MODE_PRIVATE);


        // The list is reset first so a failed deserialization returns false with an empty list;
        // the if below assigns the stored LICENSE_VALID flag to licenseKeyValid and tests it, true
        // reading the MDM_ keys and false the locally saved ones.
        savedSSIDList = new ArrayList<>();

        // If the license is valid use the MDM values
        if (licenseKeyValid = sharedPreferences.getBoolean("LICENSE_VALID",false)) {
            // Get and De-serialize the MDM preferred networks list from shared preferences xml file
            try {
                // The default is a serialized empty list, so a missing key yields an empty list
                // instead of the null that deserialize returns for an empty string.
                savedSSIDList = (ArrayList<String>) ObjectSerializer.deserialize(sharedPreferences.getString("MDM_SSID_LIST", ObjectSerializer.serialize(new ArrayList<>())));
                } catch (Exception e) {
                e.printStackTrace();
                // Returning here skips rebuilding the adapter and reading the numbers, so they
                // keep the values of the previous load.
                return false;
            }
            arrayAdapter = new ArrayAdapter<>(this, R.layout.list_row, R.id.row_label_SSID, savedSSIDList);
            savedRSSI = sharedPreferences.getInt("MDM_RSSI", 70);   // Default Value is 70
            savedScanInterval = sharedPreferences.getInt("MDM_SCAN_INTERVAL", 900);      // Default Value is 900
            licenseKey = sharedPreferences.getString("MDM_LICENSE_KEY",""); // So if you get back an empty key in xml, it will be empty string not null
        } else {
            // Get and De-serialize the local preferred networks list from shared preferences xml file
            try {
                savedSSIDList = (ArrayList<String>) ObjectSerializer.deserialize(sharedPreferences.getString("SSID_LIST", ObjectSerializer.serialize(new ArrayList<>())));
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            arrayAdapter = new ArrayAdapter<>(this, R.layout.list_row, R.id.row_label_SSID, savedSSIDList);
            savedRSSI = sharedPreferences.getInt("RSSI", 70);   // Default Value is 70
            savedScanInterval = sharedPreferences.getInt("SCAN_INTERVAL", 900);      // Default Value is 900
        }

        return true;
    }

    /**
     * Copies each recognised restriction into the MDM_ preference keys and returns true if the
     * bundle had any key at all, even only unrecognised ones; an empty bundle returns false and
     * marks the app unmanaged.
     */
    private boolean loadRestrictions(Bundle appRestrictions) {

        sharedPreferences = getSharedPreferences("com.brasalio.wifiswitcher", Context.MODE_PRIVATE);

        Set<String> restrictionsKeys = appRestrictions.keySet();

        InnoLogger.Log(this, TAG, TAG2,  "LOAD_RESTRICTIONS: Entering Load Restrictions");

        if (!restrictionsKeys.isEmpty()) {

            for(String key: restrictionsKeys) {

                Object value = appRestrictions.get(key);

                switch (key){
                    case "KEY_SSID_LIST":
                        InnoLogger.Log(this, TAG, TAG2,  "LOAD_RESTRICTIONS: KEY:KEY_SSID_LIST VALUE:"+value.toString());
                        ArrayList<String> ssidList;
                        String SSIDs = value.toString();

                        // Splits on a comma plus any following spaces, e.g. "Home, Office,Lab"
                        // gives Home, Office and Lab; spaces before a comma stay part of the name.
                        ssidList = new ArrayList<String>(Arrays.asList(SSIDs.split(",[ ]*")));

                        try {
                            // Stored as ObjectSerializer's letter string, the form
                            // loadSharedPreferences deserializes from MDM_SSID_LIST.
                            sharedPreferences.edit().putString("MDM_SSID_LIST", ObjectSerializer.serialize(ssidList)).apply();
                            InnoLogger.Log(this, TAG, TAG2, "LOAD_RESTRICTIONS: MDM:UPDATED_SSID_LIST");
                        } catch (Exception e) {
                            InnoLogger.Log(this, TAG, TAG2, "LOAD_RESTRICTIONS: MDM:ERROR_UPDATING_PREFERRED_SSID_LIST");
                            e.printStackTrace();
                        }
                        break;

                    case "KEY_LICENSE_KEY":
                        // Also kept in the field, although loadSharedPreferences reads it back
                        // from MDM_LICENSE_KEY only when the stored license flag is true.
                        licenseKey = value.toString();
                        InnoLogger.Log(this, TAG, TAG2,  "LOAD_RESTRICTIONS: KEY:KEY_LICENSE_KEY");
                        sharedPreferences.edit().putString("MDM_LICENSE_KEY", licenseKey).apply();
                        break;

                    case "KEY_SCAN":
                        InnoLogger.Log(this, TAG, TAG2,  "LOAD_RESTRICTIONS: KEY:KEY_SCAN VALUE:"+value.toString());
                        int scan = (Integer) value;
                        try {
                           // Only positive seconds are stored; zero or a negative value is logged
                           // and leaves the earlier setting in place.
                           if(scan>0) {
                               sharedPreferences.edit().putInt("MDM_SCAN_INTERVAL", scan).apply();
                               savedScanInterval = scan;
                               InnoLogger.Log(this, TAG, TAG2, "LOAD_RESTRICTIONS: MDM SCAN INTERVAL Saved");
                           } else {
                               InnoLogger.Log(this, TAG, TAG2, "LOAD_RESTRICTIONS: MDM_SCAN_INTERVAL_VALUE_BAD");
                           }
                        } catch (Exception e) {
                            InnoLogger.Log(this, TAG, TAG2, "LOAD_RESTRICTIONS: MDM_TRY_CATCH_SAVE_SETTINGS");
                            e.printStackTrace();
                        }
                        break;

                    case "KEY_RSSI":
                        InnoLogger.Log(this, TAG, TAG2,  "LOAD_RESTRICTIONS: KEY:KEY_RSSI VALUE:"+value.toString());
                        int rssi = (Integer) value;
                        try {
                            // Same rule as the scan interval: RSSI is stored as a positive
                            // magnitude, so 0 or less is ignored.
                            if(rssi>0) {
                                sharedPreferences.edit().putInt("MDM_RSSI", rssi).apply();
                                savedRSSI = rssi;
                                InnoLogger.Log(this, TAG, TAG2, "LOAD_RESTRICTIONS: MDM RSSI Saved");
                            }else{
                                InnoLogger.Log(this, TAG, TAG2, "LOAD_RESTRICTIONS: MDM_RSSI_VALUE_BAD");
                            }
                        } catch (Exception e) {
                            InnoLogger.Log(this, TAG, TAG2, "LOAD_RESTRICTIONS: MDM_TRY_CATCH_SAVE_SETTINGS");
                            e.printStackTrace();
                        }
                        break;

                    default:
                        // Unrecognised keys are only logged, yet they still make the method return
                        // true.
                        InnoLogger.Log(this, TAG, TAG2,  "LOAD_RESTRICTIONS: NO KEY-VALUE:"+value.toString());
                }
            }

        } else {
            InnoLogger.Log(this, TAG, TAG2,  "LOAD_RESTRICTIONS: Empty Key Set");
            return false;
        }

        return true;
    }

    // Method to schedule a repeating alarm
    public void scheduleAlarm() {

            // Reads savedScanInterval, so it must run after the preferences are loaded; an alarm
            // that already exists is left alone, so a later interval change does not alter it
            // here.
            InnoLogger.Log(this, TAG, TAG2,  "MAIN: scheduleAlarm");

            // Check if alarm already active
            boolean alarmUp = (PendingIntent.getBroadcast(this, MyAlarmReceiver.REQUEST_CODE,
                    new Intent(getApplicationContext(), MyAlarmReceiver.class),
                    PendingIntent.FLAG_NO_CREATE) != null);


            // alarmUp comes from FLAG_NO_CREATE, which returns null unless a matching
            // PendingIntent exists; the request code and target class match the one created below,
            // so only an alarm this method set earlier is found.
            if (alarmUp) {
                InnoLogger.Log(this, TAG, TAG2,  "MAIN: ALARM_ALREADY_ACTIVE");
            }
            else {

                // Setup alarm to call MyAlarmReceiver periodically starting now...
                Intent intent = new Intent(getApplicationContext(), MyAlarmReceiver.class);
                PendingIntent alarmIntent = PendingIntent.getBroadcast(this, MyAlarmReceiver.REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                long timeNow = System.currentTimeMillis();
                AlarmManager alarmManager = (AlarmManager) this.getSystemService(ALARM_SERVICE);

                // Starts at once and repeats every savedScanInterval seconds in milliseconds, e.g.
                // 900 gives 900000; inexact repeating lets the system batch the wakeups, and
                // RTC_WAKEUP wakes the device.
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, timeNow, savedScanInterval*1000, alarmIntent);
                InnoLogger.Log(this, TAG, TAG2, "MAIN: ALARM_ACTIVATED");
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        // Managed devices inflate the menu without settings, others the full menu; the choice uses
        // the flag set in onCreate.
        if (managed) {
            menuInflater.inflate(R.menu.main_no_settings_menu, menu);
        }else{
            menuInflater.inflate(R.menu.main_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Take appropriate action for each action item click

        super.onOptionsItemSelected(item);
        // The superclass result is ignored, and any item id not listed returns false.
        switch (item.getItemId()) {

            case R.id.settings:
                InnoLogger.Log(this, TAG, TAG2,  "SETTINGS_MENU_SELECTED");
                Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(intent);

                return true;

            case R.id.about:
                    // Show the about dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.about_title));
                    builder.setMessage(getString(R.string.about_text));
                    builder.setPositiveButton("OK", null);
                    builder.show();
                    return true;

            case R.id.viewLog:
                startActivity(new Intent(getApplicationContext(), LogViewActivity.class));
                return true;

            case R.id.sendLog:
                InnoLogger logger = new InnoLogger();
                logger.UploadLog(this);
                return true;

            default:
                return false;
            }
    }


    /* WHEN LICENSE CHECK COMPLETED BELOW CODE WILL EXECUTE */
    @Override
    public void onTaskCompleted(Boolean valid) {
        // A valid result reloads the settings, which reads the MDM_ keys if the stored
        // LICENSE_VALID flag is now true, then redraws the screen; an invalid result changes
        // nothing shown.
        if (valid) {
            InnoLogger.Log(this, TAG, TAG2,  "ON_TASK_COMPLETED: LICENSE KEY VALID");
            loadSharedPreferences();
            refreshDisplay();
        } else {
            InnoLogger.Log(this, TAG, TAG2,  "ON_TASK_COMPLETED: LICENSE KEY INVALID");
        }
    }


}
