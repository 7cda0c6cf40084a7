/*
 * Reads a string from the app's default preferences, giving null for an absent key.
 */
package com.velrotor.reader.base.preferences;

import android.preference.PreferenceManager;

import com.velrotor.reader.Application;

public class ReaderPreferenceUtilities {

    public static String getString(String key) {
        return PreferenceManager.getDefaultSharedPreferences(Application.getAppContext()).getString(key, null);
    }
}
