package com.telnerex.mobile.edge.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telnerex.mobile.base.util.CVUtilMethods;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/**
 * SAML sign-in: shows the identity provider's pages from auth_server_url and, once the server
 * redirects to a page whose query carries QSDK_TOKEN (with USER_ID, USER_GUID and
 * CANONICAL_NAME), hands those back to the caller.
 */
public class AuthenticationActivity extends Activity {

    private static final String[] RESULT_KEYS = {"QSDK_TOKEN", "USER_ID", "USER_GUID", "CANONICAL_NAME"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return finishWithToken(url);
            }
        });
        webView.loadUrl(getIntent().getStringExtra("auth_server_url"));
    }

    private boolean finishWithToken(String url) {
        Map<String, String> params;
        try {
            params = CVUtilMethods.parseQueryParams(new URL(url));
        } catch (MalformedURLException e) {
            return false;
        }
        if (!params.containsKey("QSDK_TOKEN")) {
            return false;
        }
        Intent data = new Intent();
        for (String key : RESULT_KEYS) {
            data.putExtra(key, params.get(key));
        }
        setResult(RESULT_OK, data);
        finish();
        return true;
    }
}
