/*
 * Shows a web page in a WebView, with the user's JSON web token added to the URL by
 * HttpRequest.urlWithToken. The page loads on the fragment's first appearance and again on each
 * pull-to-refresh. When the page finishes loading, the refresh indicator is cleared.
 */
package org.velvolor.sportapp;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.velvolor.sportapp.classes.HttpRequest;
import org.velvolor.sportapp.classes.MyFragment;
import org.velvolor.sportapp.classes.SportApp;
import org.velvolor.sportapp.classes.User;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ECSFormsFragment extends MyFragment implements OnRefreshListener {

    private WebView mWebView;
    private PullToRefreshLayout mPullToRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_ecs_forms, null, false);

        mWebView = ((WebView) v.findViewById(R.id.webView));

        WebSettings webSettings = mWebView.getSettings();
        // JavaScript and DOM storage are enabled, the app cache is disabled, and the app's own
        // user agent is sent.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUserAgentString(SportApp.getUserAgent());
        webSettings.setAppCacheEnabled(false);
        webSettings.setDomStorageEnabled(true);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Initial loads also reach onPageFinished, so the refresh is completed only while
                // one is actually running.
                if (mPullToRefreshLayout != null && mPullToRefreshLayout.isRefreshing())
                    mPullToRefreshLayout.setRefreshComplete();
            }
        });

        mPullToRefreshLayout = (PullToRefreshLayout) v.findViewById(R.id.ptrl);
        // The pull-to-refresh header attaches to RootActivity's static instance, so RootActivity
        // must exist when this view is created.
        ActionBarPullToRefresh.from(getSupportActivity())
                .allChildrenArePullable()
                .listener(this)
                .setup(mPullToRefreshLayout);

        if (!isFirstAppear())
            loadData();
        return v;
    }

    @Override
    public void onAppear() {
        // Later appearances keep the loaded page; loadData and super.onAppear run only on the
        // first appearance.
        if (!isFirstAppear())
            return;

        // As the Me pager's first page it appears before its view exists; onCreateView loads it then.
        if (mWebView != null)
            loadData();
        super.onAppear();
    }

    private void loadData() {
        // The token is read at every load, so a refresh uses the user's current token.
        String url = HttpRequest.urlWithToken("https://ecs.example/", User.getInstance().getJsonWebToken());
        mWebView.loadUrl(url);
    }

    protected Activity getSupportActivity() {
        // Returns the static RootActivity instance, not the activity this fragment is attached to.
        return RootActivity.mContext;
    }

    @Override
    public void onRefreshStarted(View arg0) {
        loadData();
    }
}
