/*
 * Extends the standard login flow using a client token kept in the default shared preferences.
 * When a "client_token" key exists, authenticate appends OAuth flags, the token and the customer
 * prefix to the alternative input, then hands everything to the parent. validateUser reports
 * success at once when that token is non-empty and otherwise defers to the parent. The fragment
 * property builds a web fragment from an OAuth URL template filled with the customer prefix and
 * the stored customer.
 */
package com.velrotor.areader.authentication

import android.preference.PreferenceManager
import androidx.fragment.app.Fragment
import com.velrotor.reader.Application
import com.velrotor.reader.base.authenticate.AuthenticateApi
import com.velrotor.reader.base.authenticate.AuthenticateResponseKt
import com.velrotor.reader.base.authenticate.ValidateUserResponse
import com.velrotor.reader.base.preferences.UserPreferences
import com.velrotor.reader.login.StandardAuthenticationProvider
import no.kragerobladvestmar.areader.R

/**
 * Authentication provider that adds the stored OAuth client token to the login input.
 */
class AmediaOAuthAuthenticationProvider() : StandardAuthenticationProvider() {

    override suspend fun authenticate(authenticateApi: AuthenticateApi, customer: String, catalog: Int?, email: String, password: String, subscriptionsNumber: String, voucher: String, alternativeInput: String): AuthenticateResponseKt {
        val userPreferences = PreferenceManager.getDefaultSharedPreferences(Application.getAppContext())
        // Stays empty when no token is stored, so the parent then receives alternativeInput
        // unchanged.
        var addedValue = ""

        if (userPreferences.contains("client_token")) {
            val clientToken = userPreferences.getString("client_token", "")
            // The added text starts with "&", so it is joined directly onto whatever
            // alternativeInput already holds.
            addedValue = String.format("&oauth=true&client_token=%s&main_customer=%s", clientToken, Application.getInstance().getResourceString(R.string.customer_prefix))
        }
        return super.authenticate(authenticateApi, customer, catalog, email, password, subscriptionsNumber, voucher, alternativeInput + addedValue)
    }

    private fun buildOAuthFragment(): AmediaWebFragment {
        val customer = UserPreferences.getInstance().getCustomer()
        return AmediaWebFragment.newInstance(
            String.format(
                Application.getInstance().getResourceString(R.string.aid_url_authenticate_oauth)!!,
                Application.getInstance().getResourceString(R.string.customer_prefix),
                customer
            ), Application.getInstance().getResourceString(R.string.aid_url_fallback_oauth)
        )

    }

    /**
     * Fast track login if there is an existing
     * client_token.
     */

    override suspend fun validateUser(authenticateApi: AuthenticateApi, email: String, password: String, subscriptionNumber: String, voucher: String, alternativeInput: String): ValidateUserResponse {
        val userPreferences = PreferenceManager.getDefaultSharedPreferences(Application.getAppContext())
        var clientToken = ""
        if (userPreferences.contains("client_token")) {
            clientToken = userPreferences.getString("client_token", "").toString()
        }

        // A stored but empty token counts as absent, so the parent's normal validation runs.
        if (clientToken.isNotEmpty()) {
            // This path makes no call to authenticateApi.
            return ValidateUserResponse(true)
        }

        return super.validateUser(authenticateApi, email, password, subscriptionNumber, voucher, alternativeInput)
    }

    /**
     * Declared as a getter, so each read builds a new fragment.
     */
    override val fragment: Fragment?
        get() = buildOAuthFragment()
}
