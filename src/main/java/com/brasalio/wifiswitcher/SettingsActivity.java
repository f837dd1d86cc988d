/*
 * Edits three Wi-Fi switcher settings, all kept in the app's private SharedPreferences file: a
 * list of preferred SSIDs, an RSSI threshold and a scan interval. loadSharedPreferences runs first
 * in onCreate and fills the fields and the list adapter. It reads the MDM_ keys when the
 * LICENSE_VALID flag is set and the plain keys otherwise. The SSID list is stored as one
 * serialized string, so each add or delete changes the in-memory list, refreshes the adapter and
 * rewrites the whole string. Every write goes to the plain keys, whichever set was loaded.
 */
package com.brasalio.wifiswitcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;

public class SettingsActivity extends AppCompatActivity {


    public static final String TAG = "WIFI_SWITCHER_SETTINGS";
    public static final String TAG2 = "SETTINGS_ACTIVITY";
    /**
     * These plain keys are the ones written here, and WifiReceiver reads the same names from the
     * same file.
     */
    final String SHARED_PREF_RSSI = "RSSI";
    final String SHARED_PREF_SCAN = "SCAN_INTERVAL";
    final String SHARED_PREF_SSID_LIST = "SSID_LIST";
    /**
     * The MDM_ keys are only read, and only when LICENSE_VALID is true; this activity never writes
     * them.
     */
    final String MDM_SHARED_PREF_LICENSE_KEY = "MDM_LICENSE_KEY";
    final String MDM_SHARED_PREF_RSSI = "MDM_RSSI";
    final String MDM_SHARED_PREF_SCAN = "MDM_SCAN_INTERVAL";
    final String MDM_SHARED_PREF_SSID_LIST = "MDM_SSID_LIST";
    final String MDM_SHARED_PREF_LICENSE_VALID = "LICENSE_VALID";
    Button addBtn;
    Button saveBtn;
    TextView rssiSetting;
    TextView ssidSetting;
    TextView scanIntervalText;
    /**
     * The RSSI is held as a positive number. WifiReceiver compares scan levels against its
     * negation, so 70 means a signal of -70 dBm or stronger.
     */
    int savedRSSI;
    int savedScanInterval;
    SharedPreferences sharedPreferences;
    ArrayList<String> savedSSIDList;
    ArrayAdapter arrayAdapter;
    ListView preferredSSIDListView;
    String licenseKey;
    boolean licenseKeyValid = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_gui_portrait);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(this.getColor(R.color.header_color)));
        actionBar.setDisplayHomeAsUpEnabled(true);

        //view layout elements
        ssidSetting = findViewById(R.id.ssidSetting);
        rssiSetting = findViewById(R.id.rssiSetting);
        scanIntervalText = findViewById(R.id.scanInterval);
        addBtn = findViewById(R.id.settings_add_button);
        saveBtn = findViewById(R.id.settings_save_button);

        // load shared preferences & update view
        loadSharedPreferences();
        // The fields are only valid after loadSharedPreferences; with nothing stored, these boxes
        // show the defaults 70 and 900.
        rssiSetting.setText(String.valueOf(savedRSSI));
        scanIntervalText.setText(String.valueOf(savedScanInterval));

            // arrayAdapter is created inside loadSharedPreferences, so the list can only be bound
            // after that call.
            preferredSSIDListView = findViewById(R.id.preferred_networks_list_view);
            preferredSSIDListView.setAdapter(arrayAdapter);
            preferredSSIDListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // Tapping a row deletes it at once, with no confirmation. position indexes
                // savedSSIDList directly because the adapter renders that same list in the same
                // order.
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    // remove entry from arraylist
                    savedSSIDList.remove(position);
                    // force a refresh of the listview
                    arrayAdapter.notifyDataSetChanged();
                    // update to shared preference
                    try {
                        // If serialization fails, the row is already gone from the screen while
                        // the stored string still holds it, until a later write succeeds.
                        sharedPreferences.edit().putString(SHARED_PREF_SSID_LIST, ObjectSerializer.serialize(savedSSIDList)).apply();
                        InnoLogger.Log(getApplicationContext(),TAG,TAG2,"DELETE_SSID:UPDATED_SSID_LIST");
                    } catch (Exception e) {
                        InnoLogger.Log(getApplicationContext(),TAG,TAG2,"DELETE_SSID:ERROR_UPDATING_PREFERRED_SSID_LIST");
                        e.printStackTrace();
                    }
                }
            });

    }

    //key to go back event
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // home is the up arrow enabled in onCreate, and pressing it just finishes this screen.
        if (id == android.R.id.home) {
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void addSSID(View view) {
        String ssidToBeAdded = ssidSetting.getText().toString();
        // Only the exact empty string is rejected, so whitespace-only text passes. The duplicate
        // check is exact and case sensitive, so "Home" and "home" can both be added.
        if (!ssidToBeAdded.equals("")) {
            if (!savedSSIDList.contains(ssidToBeAdded)) {
                savedSSIDList.add(ssidToBeAdded);
                // The list is re-sorted in natural String order after each add, where uppercase
                // comes before lowercase, so "Zeta" sorts before "alpha".
                Collections.sort(savedSSIDList);
                arrayAdapter.notifyDataSetChanged();


                try {
                    sharedPreferences.edit().putString(SHARED_PREF_SSID_LIST, ObjectSerializer.serialize(savedSSIDList)).apply();
                    InnoLogger.Log(this,TAG,TAG2,"ADD_SSID:UPDATED_SSID_LIST");
                } catch (Exception e) {
                    InnoLogger.Log(this,TAG,TAG2,"ADD_SSID:ERROR_UPDATING_PREFERRED_SSID_LIST");

                    e.printStackTrace();
                }

                // The input is cleared after any accepted add, even if persisting failed. A
                // duplicate or blank entry leaves the text in place.
                ssidSetting.setText("");
            } else {
                InnoLogger.Log(this,TAG,TAG2,"SSID_VALUE_DUPLICATE");
                Toast.makeText(this, "Cannot Add Duplicate SSID", Toast.LENGTH_SHORT).show();
            }
        } else {
            InnoLogger.Log(this,TAG,TAG2,"SSID_VALUE_BLANK");
            Toast.makeText(this, "SSID Cannot Be Blank", Toast.LENGTH_SHORT).show();
        }
    }

    public void saveSettings(View view) {
        try {
            // These locals shadow the fields, so a rejected or failing save leaves the fields
            // untouched. A blank box stays 0 and therefore fails the > 0 test.
            int savedRSSI = 0;
            String rssivalue = rssiSetting.getText().toString();
            if (!rssivalue.equals("")) {
                // Non-numeric or out-of-int-range text makes parseInt throw NumberFormatException.
                // The catch below shows that exception's message as the toast.
                savedRSSI = Integer.parseInt(rssivalue);
            }

            int savedScanInterval = 0;
            String scanValue = scanIntervalText.getText().toString();
            if (!scanValue.equals("")) {
                savedScanInterval = Integer.parseInt(scanValue);
            }

            // Both values must be positive. RSSI 70 with interval 900 is saved, while RSSI -70 or
            // a blank interval is refused and nothing is written.
            if(savedRSSI > 0 && savedScanInterval > 0) {
                // Two separate edit/apply calls, so each key is committed on its own rather than
                // together.
                sharedPreferences.edit().putInt(SHARED_PREF_SCAN, savedScanInterval).apply();
                sharedPreferences.edit().putInt(SHARED_PREF_RSSI, savedRSSI).apply();
                this.savedRSSI = savedRSSI;
                this.savedScanInterval = savedScanInterval;
                Toast.makeText(this, "Saved", Toast.LENGTH_SHORT).show();
                InnoLogger.Log(this,TAG,TAG2,"SETTINGS Saved");

            }else{
                InnoLogger.Log(this,TAG,TAG2,"RSSI_SCAN_INTERVAL_VALUE_BAD");
                Toast.makeText(this, "Must configure a Scan Interval and RSSI greater than 0", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            InnoLogger.Log(this,TAG,TAG2,"TRY_CATCH_SAVE_SETTINGS");
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void loadSharedPreferences() {
        InnoLogger.Log(this,TAG,TAG2,"MAIN: loadSharedPreferences");
        // Same file name and mode as WifiReceiver, which reads these keys.
        sharedPreferences = this.getSharedPreferences("com.brasalio.wifiswitcher", Context.MODE_PRIVATE);
        // Starts empty so that, if deserialize throws, the adapter still gets a list. When the key
        // is absent, the fallback string is an empty list passed through
        // ObjectSerializer.serialize.
        savedSSIDList = new ArrayList<>();
        licenseKeyValid = sharedPreferences.getBoolean(MDM_SHARED_PREF_LICENSE_VALID,false);
        if(licenseKeyValid){
            try {
                savedSSIDList = (ArrayList<String>) ObjectSerializer.deserialize(sharedPreferences.getString(MDM_SHARED_PREF_SSID_LIST, ObjectSerializer.serialize(new ArrayList<String>())));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The adapter is built over savedSSIDList itself, so the click listener and addSSID
            // can change the list and then only call notifyDataSetChanged.
            arrayAdapter = new ArrayAdapter(this, R.layout.list_row, R.id.row_label_SSID, savedSSIDList);
            // 70 and 900 are the fallbacks when a key is absent, the same defaults as in the plain
            // branch and in WifiReceiver.
            savedRSSI = sharedPreferences.getInt(MDM_SHARED_PREF_RSSI, 70);
            savedScanInterval = sharedPreferences.getInt(MDM_SHARED_PREF_SCAN, 900);
            // licenseKey is read only in licensed mode; on the other branch it stays null.
            licenseKey = sharedPreferences.getString(MDM_SHARED_PREF_LICENSE_KEY,"");
        }
        else{
            try {
                savedSSIDList = (ArrayList<String>) ObjectSerializer.deserialize(sharedPreferences.getString(SHARED_PREF_SSID_LIST, ObjectSerializer.serialize(new ArrayList<String>())));
            } catch (Exception e) {
                e.printStackTrace();
            }

            arrayAdapter = new ArrayAdapter(this, R.layout.list_row, R.id.row_label_SSID, savedSSIDList);
            savedRSSI = sharedPreferences.getInt(SHARED_PREF_RSSI,70);
            savedScanInterval = sharedPreferences.getInt(SHARED_PREF_SCAN,900);
        }
    }
}
