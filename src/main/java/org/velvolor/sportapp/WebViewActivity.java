/*
 * Opens the web page named in the starting intent's "url" extra in a web view with JavaScript on.
 * Optional extras set the title, as a string resource id or as plain text, and can replace the
 * default user agent from SportApp. Each resume reports the screen name and the URL.
 */
package org.velvolor.sportapp;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.velvolor.sportapp.classes.SportApp;
import org.velvolor.sportapp.classes.SportAppApplication;

public class WebViewActivity extends Activity {

    private String mUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);

        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        Bundle extras = getIntent().getExtras();

        // Extras are read without a null check, so the intent must carry at least one extra. A
        // missing "url" leaves the web view blank.
        mUrl = extras.getString("url", null);

        // title
        int resId = extras.getInt("resIdTitle", 0);
        // A title resource id takes priority over a plain "title" string; without an action bar
        // no title is shown.
        if (actionBar != null && resId != 0) {
            actionBar.setTitle(resId);
        }
        else if (actionBar != null) {
            String title = extras.getString("title", null);
            if (title != null) {
                actionBar.setTitle(title);
            }
        }

        if (mUrl != null) {
            WebView webView = (WebView) findViewById(R.id.webView);
            webView.getSettings().setJavaScriptEnabled(true);

            String userAgent = SportApp.getUserAgent();
            // A "userAgent" extra overrides the shared default from SportApp.
            if (extras.containsKey("userAgent")) {
                userAgent = extras.getString("userAgent");
            }
            webView.getSettings().setUserAgentString(userAgent);

            // Links open inside this view because a WebViewClient is set.
            webView.setWebViewClient(new WebViewClient());

            webView.loadUrl(mUrl);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves like the back key.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        SportAppApplication app = (SportAppApplication) getApplication();
        app.trackScreenName(this, "Web View Screen");
        // The URL is reported on every resume, even when it is null.
        app.trackUserProperty("webViewUrl", mUrl);
    }
}
