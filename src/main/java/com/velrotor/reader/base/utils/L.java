/*
 * Sends debug messages to Android's log under the given tag.
 */
package com.velrotor.reader.base.utils;

import android.util.Log;

public class L {

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
