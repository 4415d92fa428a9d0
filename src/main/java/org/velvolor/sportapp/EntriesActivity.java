/*
 * Shows the entries of either the logged-in user or a person who granted access, chosen by the
 * "ENTRIES" extra, and lets the user filter and refresh them. onCreate picks the source and sets
 * the action bar title, then reloadList wraps that source's entries in an EntriesAdapter filtered
 * by searchText. Pull-to-refresh asks the server for the same source again and rebuilds the list
 * on success, while each change in the search view updates searchText and rebuilds it. Every
 * method treats a null mAccessEntries as meaning the user's own entries.
 */
package org.velvolor.sportapp;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.velvolor.sportapp.classes.AccessEntries;
import org.velvolor.sportapp.classes.HttpRequest;
import org.velvolor.sportapp.classes.SportApp;
import org.velvolor.sportapp.classes.SportAppApplication;
import org.velvolor.sportapp.classes.User;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Activity used to show all the user entries (the entries as a user or the entries that
 * a user can consult).
 */
public class EntriesActivity extends Activity implements OnRefreshListener {

    /** Pull-to-refresh layout, used to refresh the contents of the activity. */
    private PullToRefreshLayout mPullToRefreshLayout;

    /** ListView which shows the entries. */
    private ListView mListView;

    /** TextView to show when there is no results for the sections. */
    private TextView mTvNoResult;

    /** The accessEntries object of the person under consultation in this activity.
     * (Null when the user is consulting their own entries).
     */
    private AccessEntries mAccessEntries;

    /** String used to filter the list of entries. */
    private String searchText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_entries);

        // Get the ListView and the no-result text
        mListView = (ListView) findViewById(R.id.lvMyEntries);
        mTvNoResult = (TextView) findViewById(R.id.tvNoResult);

        // Set up the action bar
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Now find the PullToRefreshLayout and set it up
        mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.ptrl);
        ActionBarPullToRefresh.from(EntriesActivity.this)
                .allChildrenArePullable()
                .listener(EntriesActivity.this)
                .setup(mPullToRefreshLayout);

        // The extras bundle must carry "ENTRIES"; mAccessEntries is set only when the value is
        // CONSULT_ACCESS_ENTRIES and the shared SportApp consultAccessEntries has already been
        // stored by the caller.
        String consult = getIntent().getExtras().getString("ENTRIES");
        if (consult.equals(EntriesFragment.CONSULT_MY_ENTRIES)) {
            actionBar.setTitle(User.getInstance().getLabelName());
            actionBar.setSubtitle(String.valueOf(User.getInstance().getFeiId()));
        } else if (consult.equals(EntriesFragment.CONSULT_ACCESS_ENTRIES) &&
                SportApp.getInstance().consultAccessEntries != null) {
            mAccessEntries = SportApp.getInstance().consultAccessEntries;
            actionBar.setTitle(mAccessEntries.getPerson().getLabelName());
            actionBar.setSubtitle(String.valueOf(mAccessEntries.getPerson().getFeiId()));
        } else {
            // Any other value closes the activity; execution continues, so mAccessEntries stays
            // null and the following reloadList reads the user's own entries.
            finish();
        }

        // searchText is still null here, so the first list is unfiltered.
        reloadList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        String feiId;

        // The tracked user ID follows the same source choice as the list: the consulted person's
        // FEI id, or the logged-in user's.
        if (mAccessEntries == null)
            feiId = User.getInstance().getFeiIdAsString();
        else
            feiId = String.valueOf(mAccessEntries.getPerson().getFeiId());

        SportAppApplication application = (SportAppApplication) getApplication();
        application.trackScreenName(EntriesActivity.this, "Entries Screen");
        application.trackUserID(feiId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRefreshStarted(View view) {
        // Both branches end the refresh indicator whether or not the request succeeds; on failure
        // the list keeps showing the entries already loaded.
        if (mAccessEntries != null) {
            mAccessEntries.requestEntries(new HttpRequest.RequestResponse() {
                @Override
                public void onFinish(boolean success) {
                    if (success)
                        reloadList();

                    mPullToRefreshLayout.setRefreshComplete();
                }
            }, true);
        } else {
            User.getInstance().requestMyEntries(new HttpRequest.RequestResponse() {
                @Override
                public void onFinish(boolean success) {
                    if (success)
                        reloadList();

                    mPullToRefreshLayout.setRefreshComplete();
                }
            }, true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search, menu);
        final MenuItem searchItem = menu.findItem(R.id.search);
        final SearchView searchView = (SearchView) searchItem.getActionView();

        Resources res = searchView.getContext().getResources();
        // Framework view ids are looked up by name because they are not public; getIdentifier
        // returns 0 when a name is unknown, findViewById then finds nothing, and the null checks
        // skip the recolouring.
        int id = res.getIdentifier("android:id/search_plate", null, null);
        View searchPlate = searchView.findViewById(id);

        if (searchPlate!=null) {
            searchPlate.setBackgroundColor(getResources().getColor(R.color.purple_fei));
            res = searchPlate.getContext().getResources();
            id = res.getIdentifier("android:id/search_src_text", null, null);
            TextView searchSrcText = (TextView) searchPlate.findViewById(id);
            if (searchSrcText != null) {
                searchSrcText.setTextColor(Color.WHITE);
                searchSrcText.setHintTextColor(Color.WHITE);
            }
        }

        searchView.setQueryHint(getResources().getString(R.string.hint_search_entries));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only drops focus from the field, since filtering already happened on
                // every text change; returning true marks the submit as handled.
                if (searchView != null) {
                    searchView.clearFocus();
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // An empty query becomes null so EntriesAdapter skips filtering; otherwise the
                // adapter lowercases the text and matches it against venues and horse names, or,
                // when it is three letters equal to a country NOC code, against the show's NOC.
                searchText = (newText.equals("")) ? null : newText;
                reloadList();

                return false;
            }
        });

        return true;
    }

    /**
     * A new adapter is built on every call, so the list is regrouped from the current entries and
     * searchText each time.
     */
    private void reloadList() {
        if (mAccessEntries != null) {
            mListView.setAdapter(new EntriesAdapter(EntriesActivity.this,
                    mAccessEntries.getEntries(), searchText));
        } else {
            mListView.setAdapter(new EntriesAdapter(EntriesActivity.this,
                    User.getInstance().getEntries(), searchText));
        }

        // The count includes one header row per show-and-discipline group plus one row per entry
        // horse, e.g. two groups holding three horses give 5. It is 0 when nothing matches or when
        // the user is not logged in, which shows the no-entries text instead.
        if (mListView.getAdapter().getCount() == 0) {
            mListView.setVisibility(View.GONE);
            mTvNoResult.setVisibility(View.VISIBLE);
            mTvNoResult.setText(R.string.no_entries);
        } else {
            mListView.setVisibility(View.VISIBLE);
            mTvNoResult.setVisibility(View.GONE);
            mTvNoResult.setText(null);
        }
    }
}
