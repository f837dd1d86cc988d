/*
 * Callback that reports whether a license check found the key valid.
 */
package com.brasalio.wifiswitcher;

public interface OnTaskCompleted{
    void onTaskCompleted(Boolean validLicense);
}
