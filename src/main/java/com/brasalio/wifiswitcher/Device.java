package com.brasalio.wifiswitcher;

import android.os.Build;

/**
 * Device details sent with the license check and the log upload.
 */
public class Device {

    static String getSerialNumber() {
        return Build.SERIAL;
    }
}
