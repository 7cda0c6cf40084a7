/*
 * Robolectric tests of the OAuth provider and UniverseActivity against a MockWebServer on port
 * 8080, where url_base and the login URLs are expected to point. Each test queues JSON answers
 * before the call that uses them, then reads the sent path with takeRequest. The test and the
 * activity share preferences through the Robolectric application. The WebView tests drive the web
 * client's callbacks by hand and read lastLoadedUrl to see what it loaded.
 */
package com.velrotor.areader.authentication

import android.os.Looper
import android.preference.PreferenceManager
import android.webkit.WebView
import com.velrotor.reader.base.authenticate.AuthenticateApi
import com.velrotor.reader.base.tracking.TrackingUtilities
import dk.velrotor.news_modules.UniverseActivity
import kotlinx.coroutines.runBlocking
import no.kragerobladvestmar.areader.R
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own server. It is started on the
     * fixed port in start and shut down in stop, which frees the port for the next test.
     */
    private val server = MockWebServer()
    private val app = RuntimeEnvironment.getApplication()
    private val preferences = PreferenceManager.getDefaultSharedPreferences(app)
    private val userPreferences = app.getSharedPreferences("user_preferences", 0)
    private val api = Retrofit.Builder().baseUrl(app.getString(R.string.url_base))
        .addConverterFactory(GsonConverterFactory.create()).build().create(AuthenticateApi::class.java)
    private val provider = AmediaOAuthAuthenticationProvider()

    @Before
    fun start() = server.start(8080)

    @After
    fun stop() = server.shutdown()

    /**
     * MockWebServer serves queued answers in order, one per request, so each request needs an
     * answer queued before it is made.
     */
    private fun answer(json: String) = server.enqueue(MockResponse().setBody(json))

    /**
     * Coroutine results and fragment transactions are posted to the main looper, so it is idled
     * each round. The 10 ms sleeps give real HTTP answers time to arrive, and 500 rounds give
     * about five seconds before the test fails.
     */
    private fun idleUntil(done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /**
     * setup runs the activity through create, start and resume, so onCreate launches the login
     * check.
     */
    private fun startApp(): UniverseActivity = Robolectric.buildActivity(UniverseActivity::class.java).setup().get()

    /**
     * An invalid validate answer makes the activity put the provider's web fragment in the content
     * view. This waits for that fragment and returns it with its WebView.
     */
    private fun loginPage(): Pair<UniverseActivity, WebView> {
        answer("""{"valid":false}""")
        val activity = startApp()
        idleUntil { activity.supportFragmentManager.findFragmentById(android.R.id.content) != null }
        val fragment = activity.supportFragmentManager.findFragmentById(android.R.id.content) as AmediaWebFragment
        return activity to AmediaWebFragment.getWebView(fragment)
    }

    @Test
    fun startShowsLoginPageUnlessLoginIsValid() {
        loginPage()
        // The start-up check must send validate first, with empty email and password.
        assertTrue(server.takeRequest().path!!.startsWith("/validate?email=&password="))

        // With a stored token only the authenticate answer is queued, since validation is expected
        // to pass without a request (see the last test). The stored email then shows that
        // authenticate ran.
        preferences.edit().putString("client_token", "T").commit()
        answer("""{"valid":true,"user_data_custom":{"email":"a@b.no"}}""")
        val activity = startApp()
        // The absence of a fragment cannot be awaited, so the test waits for the user data that
        // authenticate stores, and only then checks that no login page was added.
        idleUntil { userPreferences.contains("user_data_custom_email") }
        assertNull(activity.supportFragmentManager.findFragmentById(android.R.id.content))
    }

    @Test
    fun loginPageStoresRedirectedTokenAndStartsApp() {
        val (activity, webView) = loginPage()
        assertEquals("http://localhost:8080/oauth?prefix=main&customer=demo", shadowOf(webView).lastLoadedUrl)

        // The vlinternal redirect must be handled by the client (true). The whole value after
        // client_token= is stored, "==" included, the login flag is updated, and UniverseActivity
        // is started again.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "vlinternal://oauth?client_token=T=="))
        assertEquals("T==", preferences.getString("client_token", null))
        assertTrue(TrackingUtilities.loggedIn)
        assertEquals(UniverseActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun logoutRemovesTokenAndUserDataAndReloads() {
        val (_, webView) = loginPage()
        preferences.edit().putString("client_token", "T").commit()
        userPreferences.edit().putString("user_data_custom_email", "a@b.no").commit()

        // Logout must drop the token and the custom user data, clear the login flag, and reload
        // the login page with the customer set to the id Application.onCreate stored.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "vlinternal://oauth?logout"))
        assertFalse(preferences.contains("client_token"))
        assertFalse(userPreferences.contains("user_data_custom_email"))
        assertFalse(TrackingUtilities.loggedIn)
        val uniqueId = preferences.getString("preference_unique_id", null)!!
        assertEquals("http://localhost:8080/oauth?prefix=main&customer=$uniqueId", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun errorOrEmptyAuthenticatePageLoadsFallbackAndOtherUrlsPass() {
        val (_, webView) = loginPage()
        val client = shadowOf(webView).webViewClient
        val fallback = app.getString(R.string.aid_url_fallback_oauth)
        // URLs outside the vlinternal scheme must return false, so the WebView loads them itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://localhost:8080/other"))

        // Any other page under /oauth must reload the login URL; the login URL itself finishing
        // must load the fallback.
        client.onPageFinished(webView, "http://localhost:8080/oauth/other?x=1")
        assertEquals("http://localhost:8080/oauth?prefix=main&customer=demo", shadowOf(webView).lastLoadedUrl)
        client.onPageFinished(webView, "http://localhost:8080/oauth?prefix=main&customer=demo")
        assertEquals(fallback, shadowOf(webView).lastLoadedUrl)

        // Loading about:blank first makes lastLoadedUrl show whether the error handler loaded
        // anything. An error on the fallback must load nothing, which keeps the handler from
        // looping.
        webView.loadUrl("about:blank")
        client.onReceivedError(webView, -2, "unreachable", "http://localhost:8080/oauth")
        assertEquals(fallback, shadowOf(webView).lastLoadedUrl)
        webView.loadUrl("about:blank")
        client.onReceivedError(webView, -2, "unreachable", fallback)
        assertEquals("about:blank", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun authenticateAddsStoredTokenAndStoresNamedUserData() = runBlocking {
        answer("""{"valid":false,"user_data_custom":{"email":"a@b.no"}}""")
        provider.authenticate(api, "demo", 7, "a b@c.no", "p&w", "12", "V", "&x=1")
        assertEquals("/authenticate?customer=demo&catalog=7&email=a+b%40c.no&password=p%26w&subscription_number=12&voucher=V&x=1",
            server.takeRequest().path)
        assertFalse(userPreferences.contains("user_data_custom_email"))

        // With a stored token the provider must append oauth, client_token and main_customer. Only
        // names in the allowed array are stored, so "secret" is dropped.
        preferences.edit().putString("client_token", "T").commit()
        answer("""{"valid":true,"user_data_custom":{"email":"a@b.no","secret":"s"}}""")
        assertTrue(provider.authenticate(api, "demo", null, "", "", "", "", "").valid)
        assertEquals("/authenticate?customer=demo&catalog=&email=&password=&subscription_number=&voucher=" +
            "&oauth=true&client_token=T&main_customer=main", server.takeRequest().path)
        assertEquals("a@b.no", userPreferences.getString("user_data_custom_email", null))
        assertFalse(userPreferences.contains("user_data_custom_secret"))
    }

    @Test
    fun validateUserTrustsOnlyNonEmptyStoredToken() = runBlocking {
        preferences.edit().putString("client_token", "T").commit()
        // A non-empty stored token must count as valid without any request reaching the server.
        assertTrue(provider.validateUser(api, "", "", "", "", "").valid)
        assertEquals(0, server.requestCount)

        // An empty token counts as absent, so a real validate request with the encoded email is
        // expected.
        preferences.edit().putString("client_token", "").commit()
        answer("""{"valid":false}""")
        assertFalse(provider.validateUser(api, "a@b.no", "pw", "", "", "").valid)
        assertEquals("/validate?email=a%40b.no&password=pw&subscription_number=&voucher=", server.takeRequest().path)
    }
}
