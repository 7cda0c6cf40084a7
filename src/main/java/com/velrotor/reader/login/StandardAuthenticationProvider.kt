/*
 * Fills the authenticate and validate URL templates from string resources and calls
 * AuthenticateApi with them. On a valid authenticate answer it copies the allowed custom user
 * fields into "user_preferences". Email and password are percent-encoded; the other values go in
 * as given. All members are open, so a subclass can change how URLs are built or supply a login
 * fragment; this class supplies none.
 */
package com.velrotor.reader.login

import android.content.Context
import androidx.fragment.app.Fragment
import com.velrotor.reader.Application
import com.velrotor.reader.base.authenticate.AuthenticateApi
import com.velrotor.reader.base.authenticate.AuthenticateResponseKt
import com.velrotor.reader.base.authenticate.ValidateUserResponse
import java.net.URLEncoder
import no.kragerobladvestmar.areader.R

/**
 * Authentication against the reader's authenticate API with e-mail and password.
 */
open class StandardAuthenticationProvider {

    open suspend fun authenticate(authenticateApi: AuthenticateApi, customer: String, catalog: Int?, email: String, password: String, subscriptionsNumber: String, voucher: String, alternativeInput: String): AuthenticateResponseKt {
        // A null catalog fills its slot with an empty string. alternativeInput is appended after
        // formatting and is not encoded, so it must bring its own "&", as in "&x=1".
        val url = Application.getInstance().getResourceString(R.string.url_authenticate)!!
            .format(customer, catalog ?: "", encode(email), encode(password), subscriptionsNumber, voucher)
        val response = authenticateApi.authenticate(url + alternativeInput)
        if (response.valid) {
            val context = Application.getAppContext()
            val names = context.resources.getStringArray(R.array.authenticate_user_data_custom)
            val editor = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE).edit()
            // Only names listed in the authenticate_user_data_custom array are stored, each under
            // "user_data_custom_" plus its name. A null map stores nothing, and keys from earlier
            // logins that are absent now are left in place.
            response.user_data_custom?.filterKeys { it in names }?.forEach { (name, value) -> editor.putString("user_data_custom_$name", value) }
            // commit writes synchronously, so the user data is on disk before the caller sees the
            // response.
            editor.commit()
        }
        return response
    }

    open suspend fun validateUser(authenticateApi: AuthenticateApi, email: String, password: String, subscriptionNumber: String, voucher: String, alternativeInput: String): ValidateUserResponse {
        val url = Application.getInstance().getResourceString(R.string.url_validate_user)!!
            .format(encode(email), encode(password), subscriptionNumber, voucher)
        return authenticateApi.validateUser(url + alternativeInput)
    }

    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")

    /**
     * The standard login form is not part of this code.
     */
    open val fragment: Fragment?
        get() = null
}
