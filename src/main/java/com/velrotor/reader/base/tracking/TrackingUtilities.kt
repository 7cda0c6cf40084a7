/*
 * Holds a login flag that is true only if default preferences held a non-empty client_token at the
 * last updateLoginState call.
 */
package com.velrotor.reader.base.tracking

import com.velrotor.reader.base.preferences.ReaderPreferenceUtilities
import com.velrotor.reader.base.utils.L

object TrackingUtilities {
    var loggedIn = false
        private set

    fun updateLoginState() {
        loggedIn = !ReaderPreferenceUtilities.getString("client_token").isNullOrEmpty()
        L.log("Tracking", "loggedIn: $loggedIn")
    }
}
