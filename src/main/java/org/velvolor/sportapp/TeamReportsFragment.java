/*
 * Shows the team reports dashboard in a web view with JavaScript on, and signs the user in by
 * passing the user's JSON web token as a query parameter in the page address. A custom user agent
 * carries the app version name and the device language.
 */
package org.velvolor.sportapp;

import android.app.ActionBar;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

import org.velvolor.sportapp.classes.MyFragment;
import org.velvolor.sportapp.classes.User;

public class TeamReportsFragment extends MyFragment {

    WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the web view is looked up only when inflation returns a view.
        View rootView = inflater.inflate(R.layout.activity_webview, null, false);
        if (rootView != null) {
            webView = (WebView) rootView.findViewById(R.id.webView);
        }

        ActionBar actionBar = getActivity().getActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The token is read each time the view is created, so a newer login is picked up on the
        // next visit.
        String url = "https://team-reporting.velvolor.org/mobile_login?token=" + User.getInstance().getJsonWebToken() + "&action=dashboard";

        // A host without an action bar shows no title.
        if (actionBar != null) {
            actionBar.setTitle(R.string.my_reports);
        }

        webView.getSettings().setJavaScriptEnabled(true);

        String userAgent = "FEI SportApp Android - version_code - current_language";
        try {
            // The two placeholder words in the template are replaced with the app version name and
            // the device language code. If the package lookup fails, setUserAgentString is skipped
            // and the WebView keeps its default agent.
            userAgent = userAgent.replace("version_code", getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
            userAgent = userAgent.replace("current_language", Locale.getDefault().getLanguage());
            webView.getSettings().setUserAgentString(userAgent);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // A plain WebViewClient keeps link navigation inside this view rather than handing it to a
        // browser.
        webView.setWebViewClient(new WebViewClient());

        webView.loadUrl(url);

        return rootView;
    }
}
