/*
 * Checks the device's license key against a remote activation service and records the outcome.
 * doInBackground first calls loadSharedPreferences, which reads the stored key and also sets the
 * preferences handle that onPostExecute later writes to, so the background step must run before
 * the result step. The request body is built from device and build details plus the key and posted
 * as JSON. The reply body becomes the task's string result. onPostExecute maps that string to a
 * reason code, reduces it to one boolean, saves it and reports it to the optional listener.
 */
package com.brasalio.wifiswitcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background task that posts device details and the stored license key to the activation service,
 * then turns the reply into a boolean. The result is saved in shared preferences and passed to the
 * listener, if any.
 */
public class LicenseCheck extends AsyncTask<String, Void, String> {

    /**
     * Reply strings the service may send. onPostExecute matches the response body against these
     * exactly, so any other text counts as unknown.
     */
    private static final String licenseValid =  "license_valid";
    private static final String licenseInvalid =  "license_invalid";
    private static final String licenseExceeded =  "license_exceeded";
    private static final String licenseExpired =  "license_expired";
    private static final String badRequest =  "bad_request";
    private String licenseKey;

    /**
     * Keys in the app's private preferences file. The license key is only read, while the validity
     * flag is read at load time and overwritten with each result.
     */
    private final String MDM_SHARED_PREF_LICENSE_KEY =  "MDM_LICENSE_KEY";
    private final String MDM_SHARED_PREF_LICENSE_VALID =  "LICENSE_VALID";

    private static final String TAG =  "WIFI_SWITCHER";
    private static final String TAG2 =  "LICENSE_CHECK";

    private SharedPreferences sharedPreferences;
    private Context mContext;
    private OnTaskCompleted taskCompleted;
    /**
     * Starts false and is replaced by the stored flag when preferences load. Every branch of
     * onPostExecute overwrites it, so the loaded value only lasts until a result arrives.
     */
    private boolean licenseKeyValid = false;

    /**
     * Constructor without a listener, so the result is only saved to preferences.
     */
    LicenseCheck(Context context) {
        super();
        this.mContext = context;

    }
    LicenseCheck(Context context, OnTaskCompleted listener) {
        super();
        this.mContext = context;
        this.taskCompleted = listener;

    }
    @Override
    protected String doInBackground(String... input) {
        InnoLogger.Log(mContext, TAG, TAG2, "License Check Starting");
        // loadSharedPreferences always returns true, so this log line does not fire. The call
        // still matters because it sets the preferences field used after the request.
        if (!loadSharedPreferences()) {
            InnoLogger.Log(mContext, TAG, TAG2, "ERROR_LOADING_SHARED_PREFERENCES");
        }

        String serial = Device.getSerialNumber();
        String brand = Build.BRAND;
        String model = Build.MODEL;
        String osver = Build.VERSION.RELEASE;
        String sdkver = Integer.toString(Build.VERSION.SDK_INT);
        TelephonyManager tManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        String carrierName = tManager.getSimOperatorName();
        JSONObject postData = new JSONObject();
        // If any put fails, the exception is only logged, and the partly filled object is still
        // posted below.
        try {
            postData.put("SerialNumber", serial);
            postData.put("ModelNumber", model);
            postData.put("Brand", brand);
            postData.put("OS", osver);
            postData.put("SDK", sdkver);
            postData.put("Operator", carrierName);
            postData.put("AppId", "WIFI");
            postData.put("LicenseKey", licenseKey);
            // Log the request without the license key
            JSONObject logData = new JSONObject(postData.toString());
            logData.remove("LicenseKey");
            InnoLogger.Log(mContext, TAG, TAG2, "JSON:" + logData.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            InnoLogger.Log(mContext, TAG, TAG2, "JSONObject Error:" + e.toString());
        }


        StringBuilder stringBuilder = new StringBuilder();
        try {

            InnoLogger.Log(mContext, TAG, TAG2, "HTTP Attempt");
            // The endpoint can be overridden with the wifiswitcher.activation.url system property;
            // otherwise the built-in default is used.
            URL url = new URL(System.getProperty("wifiswitcher.activation.url", "https://activation.example/api/devices"));
            HttpURLConnection client = (HttpURLConnection) url.openConnection();
            client.setRequestMethod("POST");
            client.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            client.setDoOutput(true);
            client.setDoInput(true);
            client.connect();

            // Without an explicit charset the writer uses the platform default, which on Android
            // is UTF-8 and matches the declared content type.
            OutputStreamWriter osw = new OutputStreamWriter(client.getOutputStream());
            osw.write(postData.toString());
            osw.flush();
            osw.close();

            int response_code = client.getResponseCode();
            // The body is only read on HTTP 200, so for any other code stringBuilder stays empty.
            if (response_code == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                String line = "";
                while ((line = br.readLine()) != null) {
                    stringBuilder.append(line);
                }
                br.close();
            }
            InnoLogger.Log(mContext, TAG, TAG2, "SB:" + stringBuilder.toString());
            InnoLogger.Log(mContext, TAG, TAG2, "HTTP STATUS:" + client.getResponseCode());
            InnoLogger.Log(mContext, TAG, TAG2, "HTTP MESSAGE:" + client.getResponseMessage());

            String returnData;
            // The choice rests on the status message text rather than the code. A 200 reply whose
            // message is "OK" returns the body, and any other message yields license_invalid. A
            // non-200 reply whose message is "OK" returns an empty string, which onPostExecute
            // treats like null.
            if (client.getResponseMessage().equals("OK")) {
                InnoLogger.Log(mContext, TAG, TAG2, "HTTP STAT-OK");
                returnData = stringBuilder.toString();
            } else {
                InnoLogger.Log(mContext, TAG, TAG2, "HTTP STAT-OTHER");
                returnData = "license_invalid";
            }
            return returnData;


        } catch (Exception e) {
            // Any network or I/O failure returns null, which onPostExecute records as not valid.
            e.printStackTrace();
            InnoLogger.Log(mContext, TAG, TAG2, "HTTP Error:" + e.toString());
            return  null;
        }

    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        int licReason;
        // A null result (request failed) and an empty one (no body read) both fall to the else
        // branch and clear validity.
        if (result != null && !result.equals("")) {

            // Example: a body of exactly license_expired maps to reason 3, is logged and sets
            // validity false. Only license_valid (reason 0) sets it true.
            switch (result) {
                case licenseValid:
                    licReason = 0;
                    break;
                case licenseInvalid:
                    licReason = 1;
                    break;
                case licenseExceeded:
                    licReason = 2;
                    break;
                case licenseExpired:
                    licReason = 3;
                    break;
                case badRequest:
                    licReason = 4;
                    break;
                default:
                    licReason = -1;
            }

            switch (licReason) {
                case 0: // license valid
                    InnoLogger.Log(mContext, TAG, TAG2, "License Reason: license_valid");
                    licenseKeyValid = true;
                    break;
                case 1: // license invalid
                    InnoLogger.Log(mContext, TAG, TAG2, "License Reason: license_invalid");
                    licenseKeyValid = false;
                    break;
                case 2: // licence exceeded
                    InnoLogger.Log(mContext, TAG, TAG2, "License Reason: license_exceeded");
                    licenseKeyValid = false;
                    break;
                case 3:
                    InnoLogger.Log(mContext, TAG, TAG2, "License Reason: license_expired");
                    licenseKeyValid = false;
                    break;
                case 4:
                    InnoLogger.Log(mContext, TAG, TAG2, "License Reason: bad_request");
                    licenseKeyValid = false;
                    break;
                default:
                    InnoLogger.Log(mContext, TAG, TAG2, "License Reason: unknown");
                    licenseKeyValid = false;
            }
        } else {
            InnoLogger.Log(mContext, TAG, TAG2, "NULL RETURN STRING");
            licenseKeyValid = false;
        }


        // Store status in shared preferences
        sharedPreferences.edit().putBoolean(MDM_SHARED_PREF_LICENSE_VALID, licenseKeyValid).apply();
        // return status to listener, where one was given (BootReceiver gives none)
        if (taskCompleted != null) taskCompleted.onTaskCompleted(licenseKeyValid);
    }

    /**
     * Opens the app's private preferences file and keeps the handle for onPostExecute. It loads
     * the key, defaulting to an empty string when none is stored, and that empty key is still
     * sent.
     */
    private boolean loadSharedPreferences() {
        InnoLogger.Log(mContext, TAG, TAG2, "loadSharedPreferences");

        this.sharedPreferences = mContext.getSharedPreferences("com.brasalio.wifiswitcher", Context.MODE_PRIVATE);
        licenseKeyValid = sharedPreferences.getBoolean(MDM_SHARED_PREF_LICENSE_VALID, false);
        licenseKey = sharedPreferences.getString(MDM_SHARED_PREF_LICENSE_KEY, "");
        return true;
    }

}
