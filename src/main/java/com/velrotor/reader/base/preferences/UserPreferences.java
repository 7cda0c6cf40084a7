/*
 * Process-wide holder for per-user settings in the private "user_preferences" file. The customer
 * comes from that file and falls back to the customer string resource when the file has no entry.
 */
package com.velrotor.reader.base.preferences;

import android.content.Context;

import com.velrotor.reader.Application;

import no.kragerobladvestmar.areader.R;

public class UserPreferences {
    private static final UserPreferences INSTANCE = new UserPreferences();

    public static UserPreferences getInstance() {
        return INSTANCE;
    }

    public String getCustomer() {
        Context context = Application.getAppContext();
        return context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE).getString("customer", context.getString(R.string.customer));
    }
}
