/*
 * Shows every row of the log table in the InnoLog database as a list, one "id:tag:tag2:msg" string
 * per row in id order, with the row count as the screen title.
 */
package com.brasalio.wifiswitcher;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class LogViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewlog);

        ListView lv = findViewById(R.id.logListView);
        ArrayList<String> itemArrayList = new ArrayList<>();
        final String query = "SELECT * FROM log ORDER BY id";
        // Try-with-resources closes the database and cursor after the adapter is set. Any
        // exception, such as a missing table, is only printed and leaves the list unpopulated.
        try (SQLiteDatabase db = openOrCreateDatabase("InnoLog", MODE_PRIVATE, null);
             Cursor logCursor = db.rawQuery(query, null)) {
            int intId;
            int intTag;
            int intTag2;
            int intMsg;

            // On an empty result moveToFirst returns false and isAfterLast is already true, so the
            // loop adds nothing and the title reads Rows: 0.
            logCursor.moveToFirst();
            // Column indices are looked up once by name and reused for each row.
            intId = logCursor.getColumnIndex("id");
            intTag = logCursor.getColumnIndex("tag");
            intTag2 = logCursor.getColumnIndex("tag2");
            intMsg = logCursor.getColumnIndex("msg");
            this.setTitle("Rows: " + logCursor.getCount());
            while (!logCursor.isAfterLast()) {
                itemArrayList.add(logCursor.getString(intId) + ":" + logCursor.getString(intTag) + ":" + logCursor.getString(intTag2) + ":" + logCursor.getString(intMsg));
                logCursor.moveToNext();
            }
            // Each string is bound to the label view inside row_layout.
            ArrayAdapter arrayAdapter = new ArrayAdapter(this, R.layout.row_layout, R.id.label, itemArrayList);
            lv.setAdapter(arrayAdapter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
