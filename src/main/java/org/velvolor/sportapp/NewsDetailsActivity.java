/*
 * Shows one news article picked by its position in the shared news list. onCreate reads the
 * "indexNews" extra, fills the action bar, title, date and thumbnail, and renders the article body
 * as HTML in a WebView. onResume reports the screen and the article title for tracking, and the
 * home arrow acts like back.
 */
package org.velvolor.sportapp;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import org.velvolor.sportapp.classes.News;
import org.velvolor.sportapp.classes.SportApp;
import org.velvolor.sportapp.classes.SportAppApplication;
import org.velvolor.sportapp.views.TitleSeparator;

public class NewsDetailsActivity extends Activity {

    private News mNews;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_details);

        // The extra is an index into SportApp's news list, so that list must still hold the same
        // items in the same order as when the caller picked the index.
        int indexNews = getIntent().getExtras().getInt("indexNews");

        mNews = SportApp.getInstance().getFeiNews().get(indexNews);

        ActionBar actionBar = getActionBar();
        actionBar.setTitle(mNews.getTitle());
        actionBar.setDisplayHomeAsUpEnabled(true);

        TitleSeparator tsTitle = (TitleSeparator) findViewById(R.id.tsTitle);
        tsTitle.setTitle(mNews.getTitle());

        TextView tvDate = (TextView) findViewById(R.id.tvDate);
        tvDate.setText(SportApp.formatDate(mNews.getDate()));

        ImageView ivNews = (ImageView) findViewById(R.id.ivNews);
        Picasso.with(this).load(mNews.getThumbnailImageUrl()).into(ivNews);

        WebView wv = (WebView) findViewById(R.id.webView);
        wv.getSettings().setDefaultTextEncodingName("utf-8");
        // Base64-encoding the HTML keeps WebView.loadData from treating characters such as '#' or
        // '%' in the body specially; the MIME string then says the decoded bytes are UTF-8.
        final String encodedBody = Base64.encodeToString(mNews.getBody().getBytes(), Base64.DEFAULT);
        wv.loadData(encodedBody, "text/html; charset=utf-8", "base64");
    }

    @Override
    protected void onResume() {
        super.onResume();

        SportAppApplication application = (SportAppApplication)getApplication();
        application.trackScreenName(this, "News Screen");
        // mNews is set in onCreate, which always runs before onResume.
        application.trackUserProperty("newsTitle", mNews.getTitle());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
