/*
 * Shows a login page in a WebView and reacts to where it navigates. The start URL and fallback URL
 * arrive as fragment arguments and are read in onCreate; the start URL is loaded in onStart. The
 * inner WebViewClient intercepts links with the vlinternal scheme and oauth host. Their query
 * carries either a client_token to store, which then opens UniverseActivity, or a logout flag that
 * clears the token and custom user data and reloads the authentication page. Failed loads and an
 * empty authentication page switch to the fallback URL, with the client reaching the fragment's
 * views through the static accessors.
 */
package com.velrotor.areader.authentication;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.velrotor.reader.Application;
import com.velrotor.reader.base.preferences.ReaderPreferenceUtilities;
import com.velrotor.reader.base.tracking.TrackingUtilities;
import com.velrotor.reader.base.utils.L;

import dk.velrotor.news_modules.UniverseActivity;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import no.kragerobladvestmar.areader.R;

public class AmediaWebFragment extends Fragment {
    private static final String EXTRA_FALLBACK_URL = "extra_fallback_url";
    private static final String EXTRA_URL = "extra_url";
    private static final String TAG = AmediaWebFragment.class.toString();
    private String url;
    private String fallbackUrl;
    private WebView webView;
    private ProgressBar progressBar;

    public class OAuth2WebFragmentClient extends WebViewClient {

        /**
         * Removes one key per name in the resource array; for example, the name "email" gives the
         * key "user_data_custom_email". commit writes synchronously before returning.
         */
        private void clearUserData() {
            Context context = Application.getAppContext();
            SharedPreferences.Editor editor = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE).edit();
            for (String name : context.getResources().getStringArray(R.array.authenticate_user_data_custom)) {
                editor.remove("user_data_custom_" + name);
            }
            editor.commit();
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            // Skipped once the fragment is detached, because getResources on a detached fragment
            // throws.
            if (AmediaWebFragment.this.isAdded()) {
                if (AmediaWebFragment.getProgressBar(AmediaWebFragment.this) != null) {
                    AmediaWebFragment.getProgressBar(AmediaWebFragment.this).setVisibility(View.GONE);
                }
                String authenticateUrl = AmediaWebFragment.this.getResources().getString(R.string.aid_url_authenticate_oauth);
                String authenticatePath = authenticateUrl.substring(0, authenticateUrl.indexOf("?"));
                int queryStart = url.indexOf("?");
                String path = queryStart > 0 ? url.substring(0, queryStart) : "";
                // An empty authentication page falls back to the fallback URL
                if (webView.getContentHeight() != 0 || !path.equals(authenticatePath)) {
                    // Any page with content, or any page other than the authentication path, is
                    // kept as loaded.
                    return;
                }
                AmediaWebFragment.getWebView(AmediaWebFragment.this).loadUrl(AmediaWebFragment.getFallbackUrl(AmediaWebFragment.this));
            }
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            super.onReceivedError(webView, errorCode, description, failingUrl);
            // An error on the fallback URL itself is not retried, which stops a reload loop.
            if (!AmediaWebFragment.getFallbackUrl(AmediaWebFragment.this).equals(failingUrl)) {
                AmediaWebFragment.getWebView(AmediaWebFragment.this).loadUrl(AmediaWebFragment.getFallbackUrl(AmediaWebFragment.this));
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            L.log("Login", "AmediaWebFragment shouldOverrideUrlLoading");
            FragmentActivity activity = AmediaWebFragment.this.getActivity();
            try {
                URI uri = new URI(url);
                // Every vlinternal URL returns true, so the WebView never navigates to it, even
                // when the host is not oauth. All other schemes return false and load normally.
                if (uri.getScheme().equals("vlinternal")) {
                    if (uri.getHost().equals("oauth")) {
                        String[] pairs = uri.getQuery().split("&");
                        Map<String, String> parameters = new HashMap<>();
                        for (int i = 0; i < pairs.length; i++) {
                            // Each pair is split at the first "=" only, so "a=b=c" gives key "a"
                            // and value "b=c". A pair without "=" maps to "", and for a repeated
                            // key the last value wins.
                            String[] pair = pairs[i].split("=", 2);
                            parameters.put(pair[0], pair.length > 1 ? pair[1] : "");
                        }
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Application.getAppContext());
                        // One URL may carry both keys; the token is stored first, and the logout
                        // branch below then removes it.
                        if (parameters.containsKey("client_token")) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("client_token", parameters.get("client_token"));
                            editor.commit();
                            TrackingUtilities.INSTANCE.updateLoginState();
                            if (activity != null) {
                                Intent intent = new Intent(activity, UniverseActivity.class);
                                AmediaWebFragment.this.startActivity(intent);
                            }
                        }
                        if (parameters.containsKey("logout")) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.remove("client_token");
                            editor.commit();
                            clearUserData();
                            TrackingUtilities.INSTANCE.updateLoginState();
                            // Reloads the authentication page template through
                            // loadAuthenticatedUrl, which appends a token only if one is still
                            // stored.
                            AmediaWebFragment.loadAuthenticatedUrl(webView, AmediaWebFragment.this.getResources().getString(R.string.aid_url_authenticate_oauth));
                        }
                    }
                    return true;
                }
                return false;
            } catch (URISyntaxException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    public static void loadAuthenticatedUrl(WebView webView, String url) {
        L.log("Login", "AmediaWebFragment changeUrl");
        if (webView == null) {
            return;
        }
        String authenticatedUrl = String.format(url, Application.getAppContext().getResources().getString(R.string.customer_prefix), ReaderPreferenceUtilities.getString("preference_unique_id"));
        String clientToken = ReaderPreferenceUtilities.getString("client_token");
        if (clientToken != null && clientToken.length() > 0) {
            authenticatedUrl = authenticatedUrl + "&client_token=" + clientToken;
        }
        webView.loadUrl(authenticatedUrl);
    }

    /**
     * Passing the URLs as arguments lets them survive fragment recreation, since onCreate reads
     * them back from the bundle.
     */
    public static AmediaWebFragment newInstance(String url, String fallbackUrl) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_URL, url);
        bundle.putString(EXTRA_FALLBACK_URL, fallbackUrl);
        AmediaWebFragment amediaWebFragment = new AmediaWebFragment();
        amediaWebFragment.setArguments(bundle);
        return amediaWebFragment;
    }

    /**
     * Static accessors used by the inner client to read the fragment's fields.
     */
    static String getFallbackUrl(AmediaWebFragment fragment) {
        return fragment.fallbackUrl;
    }

    static ProgressBar getProgressBar(AmediaWebFragment fragment) {
        return fragment.progressBar;
    }

    static WebView getWebView(AmediaWebFragment fragment) {
        return fragment.webView;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.url = getArguments().getString(EXTRA_URL);
        this.fallbackUrl = getArguments().getString(EXTRA_FALLBACK_URL);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.web_detail_layout, viewGroup, false);
        // Scale the content down on smaller screens
        if (getActivity().getWindowManager().getDefaultDisplay().getHeight() <= 1920) {
            view.setScaleX(0.75f);
            view.setScaleY(0.75f);
        }
        this.webView = view.findViewById(R.id.web_view);
        this.webView.setWebViewClient(new OAuth2WebFragmentClient());
        this.webView.getSettings().setAllowFileAccess(true);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setAllowContentAccess(true);
        this.progressBar = view.findViewById(R.id.progress_bar);
        // The bar stays visible until the first onPageFinished hides it, and bringToFront keeps it
        // drawn above the WebView.
        this.progressBar.setVisibility(View.VISIBLE);
        this.progressBar.bringToFront();
        L.log("Login", "onCreateView end");
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        L.log("Login", "AmediaWebFragment onStart  loadurl: " + this.url);
        // The start URL loads on every onStart, so returning to this fragment reloads it from the
        // beginning.
        this.webView.loadUrl(this.url);
        L.log("Login", "AmediaWebFragment onStart  url loaded");
    }
}
