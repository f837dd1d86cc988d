/*
 * Keeps an app-wide debug log in a private SQLite database named InnoLog. Its one table holds tag,
 * tag2 and message rows keyed by an integer id. Log writes each message to both the Android log
 * and that table. TrimLog deletes the oldest rows once the table passes MainActivity.TRIM_SIZE.
 * UploadLog runs UploadTask in the background, which joins every row into one string and POSTs it
 * as JSON with the device serial number. Only Log creates the table, so TrimLog and UploadLog each
 * call Log first.
 */
package com.brasalio.wifiswitcher;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class InnoLogger {


    private static String TAG = "INNOLOGGER";
    private static String APPID = "WIFI";


    /**
     * Failures opening or writing the database are only reported to the Android log, never thrown,
     * so callers can log from anywhere without handling errors.
     */
    public static void Log(Context c, String tag, String tag2, String msg) {

        Log.w(tag, tag2+": " +msg);
        try (SQLiteDatabase myDatabase = c.openOrCreateDatabase("InnoLog" , Context.MODE_PRIVATE, null)) {
            // Repeated on every call so that the first write creates the table. Since id is
            // INTEGER PRIMARY KEY and is left out of the insert, SQLite assigns it, giving ids
            // that grow in insert order.
            myDatabase.execSQL("CREATE TABLE IF NOT EXISTS log (id INTEGER PRIMARY KEY, tag VARCHAR, tag2 VARCHAR, msg VARCHAR)");
            // Values go in as bind arguments, so quotes inside a message are stored as they are.
            myDatabase.execSQL("INSERT INTO log (tag, tag2, msg) VALUES (?, ?, ?)", new Object[] {tag, tag2, msg});
        } catch (Exception e) {
            Log.w(TAG, APPID+":ERROR:" + e.toString());
            e.printStackTrace();
        }
    }

    static void TrimLog(Context c) {

        InnoLogger.Log(c, TAG, APPID, "TRIM_DATABASE");

        try (SQLiteDatabase db = c.openOrCreateDatabase("InnoLog", Context.MODE_PRIVATE, null);
             Cursor cursor = db.rawQuery("SELECT * FROM log ORDER BY id", null)) {
            int size = cursor.getCount();
            int il = cursor.getColumnIndex("id");

            // IF DB SIZE HAS BEEN INCRESING - Will there be an id issue.
            // No, because we are reading the last value.
            // Trims only when there are more than 5000 rows. It keeps ids from the last id minus
            // 5000 upward: a last id of 12000 deletes ids below 7000 and leaves up to 5001 rows.
            if (size > MainActivity.TRIM_SIZE) {
                cursor.moveToLast();
                db.execSQL("DELETE FROM log WHERE id < " + (cursor.getInt(il)-MainActivity.TRIM_SIZE));
            }

        } catch (Exception e) {
            // The error is written back into the same log through Log, which catches its own
            // failures, so trimming never throws.
            InnoLogger.Log(c, TAG, APPID, "TRIM: SQLDB: ERROR WITH SQL DB " + e.toString());
        }

    }

    /**
     * Returns at once; the upload runs on the AsyncTask worker, and its result string is not
     * observed here.
     */
    void UploadLog(Context c) {
        InnoLogger.Log(c, TAG, APPID, "SENDING_DATABASE");

        UploadTask u = new UploadTask();

        u.execute(c);
    }

    public static class UploadTask extends AsyncTask<Context, Void, String> {
        /**
         * Returns the server's response body, an empty string when the status is not 200, or null
         * when reading the database, building the JSON or the HTTP exchange fails.
         */
        protected String doInBackground(Context... context) {
            String logfile = "";

            Context c = context[0];

            String serialNumber;

            try (SQLiteDatabase db = c.openOrCreateDatabase("InnoLog", Context.MODE_PRIVATE, null);
                 Cursor cursor = db.rawQuery("SELECT * FROM log ORDER BY id", null)) {

                cursor.moveToFirst();
                String row = "";

                int il = cursor.getColumnIndex("id");
                int it = cursor.getColumnIndex("tag");
                int it2 = cursor.getColumnIndex("tag2");
                int im = cursor.getColumnIndex("msg");

                // Rows are joined in id order as id:tag:tag2:msg followed by <br>, for example
                // 3:WIFI_SWITCHER:BOOT_RECEIVER:onReceive<br>. A null column appears as the text
                // null, and an empty table yields an empty LogFile.
                while (!cursor.isAfterLast()) {
                    row += cursor.getString(il) + ":";
                    row += cursor.getString(it) + ":";
                    row += cursor.getString(it2)  + ":";
                    row += cursor.getString(im) + "<br>";
                    cursor.moveToNext();
                }
                logfile += row;

                // Read inside the try, so a failure here also ends the task with null.
                serialNumber = Device.getSerialNumber();

            }  catch (Exception e) {
                InnoLogger.Log(c, TAG, APPID, "UPLOAD: SQLDB: ERROR WITH SQL DB:" + e.toString());

                return null;

            }

            JSONObject jsonParam = new JSONObject();
            try {
                jsonParam.put("SerialNumber", serialNumber);
                jsonParam.put("LogFile", logfile);
                jsonParam.put("AppId", APPID);

            }
            catch (Exception e) {
                InnoLogger.Log(c, TAG, APPID, "JSON: ERROR CREATING JSON");
                return null;
            }

            // The endpoint can be overridden through the wifiswitcher.log.url system property;
            // otherwise the built-in default address is used.
            String url = System.getProperty("wifiswitcher.log.url", "https://service.example/api/logs");
            HttpURLConnection urlConnection = null;
            StringBuilder response = new StringBuilder();

            try {

                InnoLogger.Log(c, TAG, APPID, "UPLOAD: HTTP Attempt");
                urlConnection = (HttpURLConnection) new URL(url).openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.connect();

                // The whole JSON body is written and the stream closed before the response code is
                // requested.
                OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
                wr.write(jsonParam.toString());
                wr.flush();
                wr.close();


                String line;
                // Only a 200 status has its body read. Other statuses leave response empty but are
                // still logged below with their status and message.
                if (urlConnection.getResponseCode() == 200) {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(urlConnection.getInputStream(), StandardCharsets.UTF_8));
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();
                }
                InnoLogger.Log(c, TAG, APPID, "UPLOAD: SB:" + response.toString());
                InnoLogger.Log(c, TAG, APPID, "UPLOAD: HTTP STATUS:" + urlConnection.getResponseCode());
                InnoLogger.Log(c, TAG, APPID, "UPLOAD: HTTP MESSAGE:" + urlConnection.getResponseMessage());

            } catch (Exception e) {
                InnoLogger.Log(c, TAG, APPID, "UPLOAD: ERROR UPLOADING FILE:" + e.toString());
                return null;
            } finally {
                // Runs on success and on every failure path of this block, releasing the
                // connection.
                if (urlConnection != null) urlConnection.disconnect();
            }

            return response.toString();
        }

    }
}
