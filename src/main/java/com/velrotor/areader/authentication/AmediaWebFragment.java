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

        private void clearUserData() {
            Context context = Application.getAppContext();
            SharedPreferences.Editor editor = context.getSharedPreferences("user_preferences", 0).edit();
            for (String str : context.getResources().getStringArray(R.array.authenticate_user_data_custom)) {
                editor.remove("user_data_custom_" + str);
            }
            editor.commit();
        }

        @Override
        public void onPageFinished(WebView webView, String str) {
            if (AmediaWebFragment.this.isAdded()) {
                if (AmediaWebFragment.getProgressBar(AmediaWebFragment.this) != null) {
                    AmediaWebFragment.getProgressBar(AmediaWebFragment.this).setVisibility(8);
                }
                String string = AmediaWebFragment.this.getResources().getString(R.string.aid_url_authenticate_oauth);
                String substring = string.substring(0, string.indexOf("?"));
                int indexOf = str.indexOf("?");
                String substring2 = indexOf > 0 ? str.substring(0, indexOf) : "";
                // An empty authentication page falls back to the fallback URL
                if (webView.getContentHeight() != 0 || !substring2.equals(substring)) {
                    return;
                }
                AmediaWebFragment.getWebView(AmediaWebFragment.this).loadUrl(AmediaWebFragment.getFallbackUrl(AmediaWebFragment.this));
            }
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            super.onReceivedError(webView, errorCode, description, failingUrl);
            if (!AmediaWebFragment.getFallbackUrl(AmediaWebFragment.this).equals(failingUrl)) {
                AmediaWebFragment.getWebView(AmediaWebFragment.this).loadUrl(AmediaWebFragment.getFallbackUrl(AmediaWebFragment.this));
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String str) {
            L.log("Login", "AmediaWebFragment shouldOverrideUrlLoading");
            FragmentActivity activity = AmediaWebFragment.this.getActivity();
            try {
                URI uri = new URI(str);
                if (uri.getScheme().equals("vlinternal")) {
                    if (uri.getHost().equals("oauth")) {
                        String[] split = uri.getQuery().split("&");
                        Map hashMap = new HashMap();
                        for (int i = 0; i < split.length; i++) {
                            String[] split2 = split[i].split("=", 2);
                            hashMap.put(split2[0], split2.length > 1 ? split2[1] : "");
                        }
                        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(Application.getAppContext());
                        if (hashMap.containsKey("client_token")) {
                            SharedPreferences.Editor edit = defaultSharedPreferences.edit();
                            edit.putString("client_token", (String) hashMap.get("client_token"));
                            edit.commit();
                            TrackingUtilities.INSTANCE.updateLoginState();
                            if (activity != null) {
                                Intent intent = new Intent(activity, UniverseActivity.class);
                                AmediaWebFragment.this.startActivity(intent);
                            }
                        }
                        if (hashMap.containsKey("logout")) {
                            SharedPreferences.Editor edit2 = defaultSharedPreferences.edit();
                            edit2.remove("client_token");
                            edit2.commit();
                            clearUserData();
                            TrackingUtilities.INSTANCE.updateLoginState();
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

    public static void loadAuthenticatedUrl(WebView webView, String str) {
        L.log("Login", "AmediaWebFragment changeUrl");
        if (webView == null) {
            return;
        }
        String format = String.format(str, Application.getAppContext().getResources().getString(R.string.customer_prefix), ReaderPreferenceUtilities.getString("preference_unique_id"));
        String clientToken = ReaderPreferenceUtilities.getString("client_token");
        if (clientToken != null && clientToken.length() > 0) {
            format = format + "&client_token=" + clientToken;
        }
        webView.loadUrl(format);
    }

    public static AmediaWebFragment newInstance(String str, String str2) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_URL, str);
        bundle.putString(EXTRA_FALLBACK_URL, str2);
        AmediaWebFragment amediaWebFragment = new AmediaWebFragment();
        amediaWebFragment.setArguments(bundle);
        return amediaWebFragment;
    }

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
        this.url = (String) getArguments().getSerializable(EXTRA_URL);
        this.fallbackUrl = (String) getArguments().getSerializable(EXTRA_FALLBACK_URL);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.web_detail_layout, viewGroup, false);
        // Scale the content down on smaller screens
        if (getActivity().getWindowManager().getDefaultDisplay().getHeight() <= 1920) {
            inflate.setScaleX(0.75f);
            inflate.setScaleY(0.75f);
        }
        WebView webView = (WebView) inflate.findViewById(R.id.web_view);
        this.webView = webView;
        webView.setWebViewClient(new OAuth2WebFragmentClient());
        this.webView.getSettings().setAllowFileAccess(true);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setAllowContentAccess(true);
        ProgressBar progressBar = (ProgressBar) inflate.findViewById(R.id.progress_bar);
        this.progressBar = progressBar;
        progressBar.setVisibility(0);
        this.progressBar.bringToFront();
        L.log("Login", "onCreateView end");
        return inflate;
    }

    @Override
    public void onStart() {
        super.onStart();
        L.log("Login", "AmediaWebFragment onStart  loadurl: " + this.url);
        this.webView.loadUrl(this.url);
        L.log("Login", "AmediaWebFragment onStart  url loaded");
    }
}
