/*
 * launch starts the app the way the launcher would and waits for the login page or stored user
 * data, printing which one appeared. When a redirect URL is given, it hands that URL to the web
 * client as the sign-in page would. It then prints the stored token and starts whichever activity
 * the app asked for next.
 */
package dk.velrotor.news_modules

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import com.velrotor.areader.authentication.AmediaWebFragment
import no.kragerobladvestmar.areader.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app against the server at url_base: this plays Android's part (the launcher's start, the next activity)
 * and, with -Dredirect=URL, the sign-in web page's part. Run: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun launch() {
        // The !! fails the run if the package declares no launcher activity.
        val activity = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        // Without the redirect property the run ends after the first start.
        val redirect = System.getProperty("redirect") ?: return
        val webView = loginPage(activity)!!
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, redirect)
        println("Stored client_token: " + PreferenceManager.getDefaultSharedPreferences(app).getString("client_token", null))
        val next = shadowOf(activity).nextStartedActivity
        println("Started: " + next?.component?.className)
        // When the redirect started no activity, nothing more runs.
        if (next != null) start(next)
    }

    /**
     * Gives null when the content view holds no fragment or the fragment has no view yet; a
     * fragment of any other type makes the cast throw.
     */
    private fun loginPage(activity: FragmentActivity) =
        (activity.supportFragmentManager.findFragmentById(android.R.id.content) as AmediaWebFragment?)?.view?.findViewById<WebView>(R.id.web_view)

    private fun start(intent: Intent): FragmentActivity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get() as FragmentActivity
        val userData = app.getSharedPreferences("user_preferences", 0)
        // Idles the main looper up to 300 times with 20 ms sleeps, about six seconds. It stops
        // early once the login page exists or any user_data_custom_ key is stored, and otherwise
        // reports whatever state is there at the end.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (loginPage(activity) != null || userData.all.keys.any { it.startsWith("user_data_custom_") }) return show(activity)
            Thread.sleep(20)
        }
        return show(activity)
    }

    private fun show(activity: FragmentActivity): FragmentActivity {
        val webView = loginPage(activity)
        if (webView != null) {
            println("Login page: " + shadowOf(webView).lastLoadedUrl)
        } else {
            // Only the custom user data keys are printed, not the rest of that preference file.
            println("Logged in; user data: " + app.getSharedPreferences("user_preferences", 0).all.filterKeys { it.startsWith("user_data_custom_") })
        }
        return activity
    }
}
