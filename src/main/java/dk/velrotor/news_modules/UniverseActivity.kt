/*
 * onCreate builds a Retrofit client for url_base, then checks the login on the main scope. If
 * validation or authentication fails, it shows the provider's fragment in place of the content
 * view. onDestroy cancels that check along with the scope.
 */
package dk.velrotor.news_modules

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.velrotor.areader.authentication.AmediaOAuthAuthenticationProvider
import com.velrotor.reader.base.authenticate.AuthenticateApi
import com.velrotor.reader.base.preferences.UserPreferences
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import no.kragerobladvestmar.areader.R
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The launcher: keeps a user whose login is valid, shows the provider's login page to any other.
 * The news modules themselves are not part of this code.
 */
class UniverseActivity : FragmentActivity() {
    /**
     * Work launched here runs on the main thread, so the fragment transaction after the network
     * calls needs no thread switch.
     */
    private val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val provider = AmediaOAuthAuthenticationProvider()
        val api = Retrofit.Builder()
            .baseUrl(getString(R.string.url_base))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(AuthenticateApi::class.java)
        scope.launch {
            // && short-circuits, so authenticate is requested only after validateUser passes. The
            // empty credentials leave the provider to rely on what it has stored.
            val valid = provider.validateUser(api, "", "", "", "", "").valid &&
                provider.authenticate(api, UserPreferences.getInstance().getCustomer(), null, "", "", "", "", "").valid
            if (!valid) {
                // A provider whose fragment is null leaves the screen unchanged even when the
                // login is not valid.
                provider.fragment?.let { supportFragmentManager.beginTransaction().replace(android.R.id.content, it).commit() }
            }
        }
    }

    override fun onDestroy() {
        // Cancelling stops a check still waiting on the network, so it cannot commit a fragment to
        // a destroyed activity.
        scope.cancel()
        super.onDestroy()
    }
}
