/*
 * Process-wide Application that publishes itself through a static field, so other code can reach
 * the app context and resources. On first launch it also gives the installation one random id,
 * which it keeps in default preferences.
 */
package com.velrotor.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

public class Application extends android.app.Application {
    private static Application instance;

    public static Application getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public String getResourceString(int resId) {
        return getResources().getString(resId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null, and getAppContext throws NullPointerException, until this line
        // has run.
        instance = this;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The id is written only when absent, so it stays the same across launches until the
        // preferences are cleared.
        if (!preferences.contains("preference_unique_id")) {
            preferences.edit().putString("preference_unique_id", UUID.randomUUID().toString()).commit();
        }
    }
}
