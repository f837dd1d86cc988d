/*
 * Gates the app on the fine location permission. The close button stays disabled until
 * ACCESS_FINE_LOCATION is granted, either already at creation or through the runtime request that
 * the location button starts. Both paths end in the same button swap: the location button is
 * greyed out and the close button becomes active. Closing simply finishes the activity.
 */
package com.brasalio.wifiswitcher;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionsActivity extends AppCompatActivity {
    public static final String TAG = "WIFI_SWITCHER";
    public static final String TAG2 = "PERMISSIONS_SCREEN";
    Button locationButton;
    Button closeButton;
    Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permissions_popup_layout);
        locationButton = findViewById(R.id.locationButton);
        closeButton = findViewById(R.id.closeButton);
        closeButton.setEnabled(false);
        // Kept so the anonymous click listener below can pass the activity to requestPermissions,
        // because inside the listener this refers to the listener itself.
        activity = this;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationButton.setElevation(0);
            locationButton.setBackground(getDrawable(R.drawable.button_permission_inactive_layer_list));
            locationButton.setEnabled(false); //fade out button
            closeButton.setEnabled(true); //enable now
            closeButton.setElevation(4);
            closeButton.setBackground(getDrawable(R.drawable.button_permission_active_layer_list));
            InnoLogger.Log(this,TAG,TAG2,"PERMISSIONS ALREADY GRANTED");
        } else {
            InnoLogger.Log(this,TAG,TAG2,"REQUESTING PERMISSION");
            locationButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Checked again at click time because the permission may have been granted
                    // since onCreate, so the request is only made while it is still missing. The
                    // answer arrives in onRequestPermissionsResult with request code 1.
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(
                                activity,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                1
                        );
                    }
                }
            });
        }
    }
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Check that the first requested permission was granted
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // requestCode is not compared, so the decision rests on grantResults[0] and this fresh
            // check. An empty grantResults leaves both buttons unchanged, and close stays
            // disabled.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                InnoLogger.Log(this, TAG, TAG2, "PERMISSIONS GRANTED");
                Toast.makeText(this, "Location Permission Granted", Toast.LENGTH_SHORT).show();
                // This is the same state change as the already-granted branch in onCreate, so the
                // two must be kept in step when restyling the buttons.
                locationButton.setElevation(0);
                locationButton.setBackground(getDrawable(R.drawable.button_permission_inactive_layer_list));
                locationButton.setEnabled(false); //fade out button
                closeButton.setEnabled(true); //enable now
                closeButton.setElevation(4);
                closeButton.setBackground(getDrawable(R.drawable.button_permission_active_layer_list));
            }
        }
    }

    public void closePermission(View view) {
        this.finish();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

}
