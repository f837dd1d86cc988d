package com.brasalio.wifiswitcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Reacts to scan results by switching to a preferred SSID whose level is at least -savedRSSI.
 * Built with views, it also fills the network list and shows the current SSID. Built without them,
 * noUI is true and the views are never touched.
 */
public class WifiReceiver extends BroadcastReceiver {

    public static final String TAG = "WIFI_SWITCHER";
    public static final String TAG2 = "WIFI_RECEIVER";
    final String SHARED_PREF_RSSI = "RSSI";
    final String SHARED_PREF_SCAN = "SCAN_INTERVAL";
    final String SHARED_PREF_SSID_LIST = "SSID_LIST";


    ListView wifiDeviceList;
    TextView currentSSID;
    SharedPreferences sharedPreferences;
    ArrayList<String> preferredSSIDList;
    int savedRSSI;
    int scanInterval;
    WifiManager wifiManager;
    boolean noUI = false;
    int netId;
    String SSIDToConnectTo;
    Context c;
    //these ones will be used to show detail on the "programmer" page
    ArrayList<String> ssidList;
    StringBuilder sb;
    boolean licenseKeyValid;

    public WifiReceiver() {
        noUI = true;
    }

    public WifiReceiver(ListView wifiDeviceList, TextView currentSSID) {
        this.wifiDeviceList = wifiDeviceList;
        this.currentSSID = currentSSID;
        noUI = false;
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        this.c = c;
        InnoLogger.Log(c, TAG, TAG2, "onReceive");
        String action = intent.getAction();
        wifiManager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is switched on for any action received, before the action is checked.
        if (!wifiManager.isWifiEnabled()) {
            Toast.makeText(c, "Turning WiFi ON...", Toast.LENGTH_LONG).show();
            wifiManager.setWifiEnabled(true);
        }

        if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
            InnoLogger.Log(c, TAG, TAG2, "SCAN_ACTION_FOUND");
            // get RSSI & ScanInterval from Shared Preferences
            loadSharedPreferences();
            boolean foundPreferredAvailable = false;
            boolean connectedToPreferred = false;
            SSIDToConnectTo = "";

            //detail on the "programmer" page of the app
            int sdkVersion = Build.VERSION.SDK_INT;
            ssidList = new ArrayList<String>();
            String capabilities = "";
            int frequency = 0;
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            InnoLogger.Log(c, TAG, TAG2, "CURRENT_SSID: " + connectionInfo.getSSID());
            sb = new StringBuilder();
            //loop through scanner results
            for (ScanResult result : wifiManager.getScanResults()) {

                // Don't add duplicates to list
                if (!ssidList.contains(result.SSID)) {
                    // Hidden networks report an empty SSID. Those, and an SSID of a single space,
                    // are left out.
                    if (!result.SSID.equals("") && !result.SSID.equals(" ")) {
                        // building list for "programmer" page
                        ssidList.add(result.SSID);

                        //Check if Saved RSSI Values and SSID stored if SSID in range is one of them
                        // the saved RSSI is stored as a positive number, scan levels are negative dBm
                        if (preferredSSIDList.contains(result.SSID) && result.level >= (savedRSSI * -1)) {
                            InnoLogger.Log(c, TAG, TAG2, "SSID_MATCH:" + result.SSID);
                            InnoLogger.Log(c, TAG, TAG2, "RSSI_LEVEL:" + result.level);
                            // getSSID() returns the name in double quotes. While the current
                            // network is one of the matches, none is switched to; otherwise the
                            // last match in scan order is chosen.
                            if (connectionInfo.getSSID().equals("\"" + result.SSID + "\"")) { //ie. if already connected to the saved SSID - DO NOT REJOIN
                                connectedToPreferred = true;
                                InnoLogger.Log(c, TAG, TAG2, "ALREADY_CONNECTED");
                            } else { // Connect
                                InnoLogger.Log(c, TAG, TAG2, "CONNECT TO NETWORK: " + result.SSID + " " + result.level);
                                foundPreferredAvailable = true;
                                SSIDToConnectTo = result.SSID;
                            }
                        }
                    }
                }

                // The details string gets every scan result, including duplicates and blank SSIDs.
                sb.append("\n -").append(result.SSID).append("-").append(frequency).append("-")
                        .append(capabilities).append("-").append(result.level);
            }
            //"programmer" page
            InnoLogger.Log(c, TAG, TAG2, "DETAILS: " + sb.toString());
            ArrayAdapter adapter = new ArrayAdapter(c, R.layout.list_row, R.id.row_label_SSID, ssidList.toArray());
            if (!noUI) {
                wifiDeviceList.setAdapter(adapter);
            }
            //End "programmer" page stuff
            // Changing Network
            if (foundPreferredAvailable && !connectedToPreferred) {

                InnoLogger.Log(c, TAG, TAG2, "PREFERRED_AVAILBLE_1 - " + SSIDToConnectTo);
            if(!SSIDToConnectTo.equals("")) {
                    List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
                    InnoLogger.Log(c, TAG, TAG2, "PREFERRED_AVAILBLE_2 - " + SSIDToConnectTo);
                    if (list != null) {
                        InnoLogger.Log(c, TAG, TAG2, "PREFERRED_AVAILBLE_3 - " + SSIDToConnectTo);
                        netId = -1;
                        for (WifiConfiguration configuration : list) {
                            // WifiConfiguration.SSID is quoted as well. If several configurations
                            // have the name, the last one's networkId is used.
                            if (configuration.SSID.equals("\"" + SSIDToConnectTo + "\"")) {
                                netId = configuration.networkId;
                                InnoLogger.Log(c, TAG, TAG2, "PREFERRED_AVAILBLE_4 - " + SSIDToConnectTo+ " networkId:" + configuration.networkId);
                            }
                        }
                        // enableNetwork with true disables every other configured network, so only
                        // the chosen one is a candidate when reconnect runs. Without a configured
                        // network of that name nothing is switched.
                        if (netId != -1) {
                            wifiManager.disconnect();
                            wifiManager.enableNetwork(netId, true);
                            wifiManager.reconnect();
                            InnoLogger.Log(c, TAG, TAG2, "Changing Networks to NETID:" + netId + " SSID:" + SSIDToConnectTo);
                        }
                    }
                InnoLogger.Log(c, TAG, TAG2, "FEATURE_DEPRECATED: ANDROID_SDK_VERSION: " + sdkVersion);
            }
            }
            if (!noUI) {
                currentSSID.setText(connectionInfo.getSSID());
            }
        }
    }

    private void loadSharedPreferences() {
        InnoLogger.Log(c, TAG, TAG2, "MAIN: loadSharedPreferences");
        final String MDM_SHARED_PREF_RSSI = "MDM_RSSI";
        final String MDM_SHARED_PREF_SCAN = "MDM_SCAN_INTERVAL";
        final String MDM_SHARED_PREF_SSID_LIST = "MDM_SSID_LIST";
        final String MDM_SHARED_PREF_LICENSE_VALID = "LICENSE_VALID";
        sharedPreferences = c.getSharedPreferences("com.brasalio.wifiswitcher", Context.MODE_PRIVATE);
        preferredSSIDList = new ArrayList<>();

        licenseKeyValid = sharedPreferences.getBoolean(MDM_SHARED_PREF_LICENSE_VALID,false);
        if(licenseKeyValid){
            try {
                // If deserializing fails, preferredSSIDList stays the empty list created above, so
                // no network matches.
                preferredSSIDList = (ArrayList<String>) ObjectSerializer.deserialize(sharedPreferences.getString(MDM_SHARED_PREF_SSID_LIST, ObjectSerializer.serialize(new ArrayList<String>())));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The defaults 70 and 900 must stay in step with SettingsActivity.
            savedRSSI = sharedPreferences.getInt(MDM_SHARED_PREF_RSSI, 70);
            scanInterval = sharedPreferences.getInt(MDM_SHARED_PREF_SCAN, 900);

        }
        else{
            try {
                preferredSSIDList = (ArrayList<String>) ObjectSerializer.deserialize(sharedPreferences.getString(SHARED_PREF_SSID_LIST, ObjectSerializer.serialize(new ArrayList<String>())));
            } catch (Exception e) {
                e.printStackTrace();
            }
            savedRSSI = sharedPreferences.getInt(SHARED_PREF_RSSI, 70);
            scanInterval = sharedPreferences.getInt(SHARED_PREF_SCAN, 900);
        }


    }

}
