/*
 * Shows one week taken from the shared SportApp.evWeek object. onCreate reads the year and week
 * number, then scans each event's "access" value to decide between athlete view and OC view and to
 * collect the OC events, and builds a pager of one or two pages before loading the week's rankings
 * into a spinner. Choosing a ranking stores it and forwards it to whichever page listeners have
 * registered through the two setters. Pages read their state back through mThis and the getters,
 * and the options menu builds a search bar on page 0 wired to the waiting-list fragment.
 */
package org.velvolor.sportapp;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;

import java.util.ArrayList;

import org.velvolor.sportapp.classes.FEIPersonGroup;
import org.velvolor.sportapp.classes.Ranking;
import org.velvolor.sportapp.classes.SearchBarList;
import org.velvolor.sportapp.classes.SportApp;
import org.velvolor.sportapp.classes.User;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EVWeekActivity extends FragmentActivity {
    private EVInvitationWaitingListFragment evInvitationWaitingListFragment;
    /**
     * Registered by the waiting-list page; it stays null until that page registers, so the spinner
     * callback checks it before use.
     */
    private EVWeekListener evInvitationWaitingListFragmentListener;
    private EVMyInvitationFragment evMyInvitationFragment;
    /**
     * Registered by the my-invitation page and null until then, checked the same way.
     */
    private EVWeekListener evMyInvitationFragmentListener;
    private ViewPager mViewPager;
    private boolean isAthleteView;
    private boolean isOCView;
    /**
     * Becomes true when any event's access is literal true or lists an OC group code.
     */
    private boolean canShowInvitationListPositions;
    private JSONObject week;
    private int year;
    private Spinner spRankings;
    private ArrayList<Ranking> rankings;
    private SearchBarList searchBarList;
    /**
     * Survives reloads of the rankings: loadRankings reselects the ranking with the same uid
     * instead of the default one.
     */
    private Ranking selectedRanking;
    private ProgressDialog progressDialog;
    private int weekNumber;
    /**
     * Events whose access lists an OC group code, in scan order, each held at most once.
     */
    private ArrayList<JSONObject> eventsOC;
    /**
     * Holds the live instance for the pages, which read it when they are built. It is cleared when
     * that activity is destroyed.
     */
    public static EVWeekActivity mThis;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set first: pages restored after a rotation are built inside super.onCreate.
        mThis = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ev_week);
        ActionBar actionBar = getActionBar();

        // The weeks list stores the tapped week here just before starting this activity, so null
        // means there is nothing to show.
        week = SportApp.getInstance().evWeek;

        if (week == null) {
            finish();
            return;
        }

        // A week without "year" or "week" ends the activity.
        try {
            year = week.getInt("year");
            weekNumber = week.getInt("week");
        } catch(Exception e) {
            finish();
            return;
        }

        if (actionBar != null) {
            try {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // A JSONException here is swallowed, so a week whose startDate or endDate is
                // missing keeps the title and gets no subtitle.
                actionBar.setTitle(String.format(getString(R.string.week_number_label), week.getInt("year"), week.getInt("week")));
                actionBar.setSubtitle(String.format("%s - %s", SportApp.formatDate(SportApp.parseDate(week.getString("startDate"))), SportApp.formatDate(SportApp.parseDate(week.getString("endDate")))));
            } catch (JSONException e) {
            }
        }

        isAthleteView = false;
        isOCView = false;
        canShowInvitationListPositions = false;
        // The flags start false and are only ever switched on by the scan below.
        eventsOC = new ArrayList<>();

        try {
            JSONArray eventsArray = week.getJSONArray("events");

            for (int i = 0; i < eventsArray.length(); i++) {
                JSONObject eventObject = eventsArray.getJSONObject(i);
                // "access" is either a Boolean or a JSONArray of group codes; any other type is
                // ignored. A missing key throws, which ends the whole scan, and flags set by
                // earlier events are kept.
                Object accessibility = eventObject.get("access");

                // Example: an event with access true enables list positions, but it sets neither
                // athlete view nor OC view.
                if (accessibility.getClass() == Boolean.class && (Boolean) accessibility) {
                    canShowInvitationListPositions = true;
                } else if (accessibility.getClass() == JSONArray.class) {
                    JSONArray permissions = (JSONArray) accessibility;

                    for (int j = 0; j < permissions.length(); j++) {
                        String permission = permissions.getString(j);

                        if (permission.equalsIgnoreCase(SportApp.personGroupCodeWithPersonGroup(FEIPersonGroup.FEIPersonGroupFEIAthlete))) {
                            isAthleteView = true;
                        }

                        // Groups 32 and 64 both count as OC. An event with both codes lands in
                        // eventsOC once.
                        if (permission.equalsIgnoreCase(SportApp.personGroupCodeWithPersonGroup(FEIPersonGroup.FEIPersonGroupOCMember)) || permission.equalsIgnoreCase(SportApp.personGroupCodeWithPersonGroup(FEIPersonGroup.FEIPersonGroupFEIOfficial))) {
                            isOCView = true;
                            canShowInvitationListPositions = true;
                            if (!eventsOC.contains(eventObject)) {
                                eventsOC.add(eventObject);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Athlete view takes precedence, so a week listing both athlete and OC codes shows athlete
        // view. eventsOC and canShowInvitationListPositions keep what the scan found.
        if (isAthleteView) {
            isOCView = false;
        } else if (isOCView) {
            isAthleteView = false;
        }

        spRankings = (Spinner) findViewById(R.id.spRankings);
        // Setting the adapter and the setSelection call in loadRankings both end up here.
        // selectedRanking is updated before either listener runs, so pages reading
        // getSelectedRanking see the new value.
        spRankings.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedRanking = (Ranking) parent.getItemAtPosition(position);

                if (evInvitationWaitingListFragmentListener != null) {
                    evInvitationWaitingListFragmentListener.onRankingSelected(selectedRanking);
                }

                if (evMyInvitationFragmentListener != null) {
                    evMyInvitationFragmentListener.onRankingSelected(selectedRanking);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The adapter's page count reads isAthleteView, so the adapter must be created after the
        // flags are final.
        EVWeekAdapter adapter = new EVWeekAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.vpWeek);
        mViewPager.setAdapter(adapter);

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.pts);

        // Tabs appear only when there are two pages. A page change invalidates the menu so that
        // onPrepareOptionsMenu can add or drop the search bar.
        if (!isAthleteView) {
            tabs.setVisibility(View.GONE);
        } else {
            tabs.setViewPager(mViewPager);
            tabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    invalidateOptionsMenu();
                }
            });
        }

        loadRankings();
    }

    @Override
    protected void onDestroy() {
        // Rankings still loading must not leak the dialog's window with this activity.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (mThis == this) {
            mThis = null;
        }
        super.onDestroy();
    }

    /**
     * Pages restored after a rotation are attached here without getItem being called.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof EVInvitationWaitingListFragment) {
            evInvitationWaitingListFragment = (EVInvitationWaitingListFragment) fragment;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home: {
                onBackPressed();
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds the label from two integer keys and throws if either is missing. Example: entries 5
     * and potentialEntries 2 give start 6 and end 8, which yields the ordinals of 6 and 8 joined
     * by " - ". With potentialEntries 0, start equals end and only the ordinal of 6 is returned.
     */
    public static String getPositionLabel(JSONObject eventObject) throws JSONException {
        int entries = eventObject.getInt("entries");
        int potentialEntries = eventObject.getInt("potentialEntries");

        int start = entries + 1;
        int end = start + potentialEntries;

        if (start == end) {
            return String.format("%1$s", SportApp.ordinal(start));
        }

        return String.format("%1$s - %2$s", SportApp.ordinal(start), SportApp.ordinal(end));
    }

    private void loadRankings() {
        // The dialog cannot be cancelled, so it blocks input until the callback or onDestroy
        // dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        User.getInstance().requestEntryViewerLonginesRankingsYear(year, weekNumber, new User.EntryViewerRankingsListener() {
            @Override
            public void onFinish(boolean success, ArrayList<Ranking> rankings) {
                // On failure the spinner keeps no adapter and selectedRanking keeps its earlier
                // value.
                if (!success) {
                    progressDialog.dismiss();
                    return;
                }

                EVWeekActivity.this.rankings = rankings;
                RankingListAdapter adapter = new RankingListAdapter(EVWeekActivity.this, android.R.layout.simple_list_item_1);
                adapter.addAll(EVWeekActivity.this.rankings);
                spRankings.setAdapter(adapter);
                progressDialog.dismiss();

                // Chooses which ranking to show. With nothing selected yet it takes the first
                // ranking whose "isDefault" option is true. Otherwise it takes the ranking whose
                // uid matches the previous choice. If no index is found, the spinner stays on its
                // default first item.
                if (EVWeekActivity.this.rankings.size() > 0) {
                    int index = -1;

                    if (selectedRanking == null) {
                        for (int i = 0; i < EVWeekActivity.this.rankings.size(); i++) {
                            Ranking ranking = EVWeekActivity.this.rankings.get(i);
                            boolean isDefault = ranking.getOptions().containsKey("isDefault") && (boolean) ranking.getOptions().get("isDefault");

                            if (isDefault) {
                                index = i;
                                break;
                            }
                        }
                    } else {
                        for (int i = 0; i < EVWeekActivity.this.rankings.size(); i++) {
                            if (EVWeekActivity.this.rankings.get(i).getRankingUid() == selectedRanking.getRankingUid()) {
                                index = i;
                                break;
                            }
                        }
                    }

                    if (index != -1) {
                        spRankings.setSelection(index);
                    }
                }
            }
        });
    }

    /**
     * Returns the bar built by the last menu preparation on page 0, or null if that has not
     * happened yet.
     */
    public SearchBarList getSearchBarList() {
        return searchBarList;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt from scratch on every invalidation, so the search bar exists only
        // while page 0 is current.
        menu.clear();

        if (mViewPager.getCurrentItem() == 0) {
            searchBarList = new SearchBarList();
            searchBarList.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem menuItem) {
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                    return true;
                }
            });

            // The waiting-list fragment receives query text, focus changes and bar events. On
            // restore that field is filled by onAttachFragment rather than by getItem.
            searchBarList.setOnQueryTextListener(evInvitationWaitingListFragment);
            searchBarList.setOnQueryTextFocusChangeListener(evInvitationWaitingListFragment);
            searchBarList.setSearchBarListListener(evInvitationWaitingListFragment);

            searchBarList.Process(this, menu);

            return true;
        }

        return super.onPrepareOptionsMenu(menu);
    }

    public boolean isAthleteView() {
        return isAthleteView;
    }

    public boolean isOCView() {
        return isOCView;
    }

    public boolean canShowInvitationListPositions() {
        return canShowInvitationListPositions;
    }

    public JSONObject getWeek() {
        return week;
    }

    public int getYear() {
        return year;
    }

    public int getWeekNumber() {
        return weekNumber;
    }

    public Ranking getSelectedRanking() {
        return selectedRanking;
    }

    /**
     * Returns the activity's own list, so changes made by a caller show up here.
     */
    public ArrayList<JSONObject> getEventsOC() {
        return eventsOC;
    }

    public void setEVInvitationWaitingListFragmentListener(EVWeekListener listener) {
        evInvitationWaitingListFragmentListener = listener;
    }

    public void setEVMyInvitationFragmentListener(EVWeekListener listener) {
        evMyInvitationFragmentListener = listener;
    }

    /**
     * Implemented by the pages to receive spinner choices. Each page registers through its own
     * setter.
     */
    public interface EVWeekListener {
        void onRankingSelected(Ranking ranking);
    }

    /**
     * The pager has two pages in athlete view and one otherwise. Each fragment is built once and
     * then reused from the activity fields; a page restored by the fragment manager is put in its
     * field by onAttachFragment.
     */
    public class EVWeekAdapter extends FragmentStatePagerAdapter {
        public EVWeekAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Page 1, the my-invitation page, exists only in athlete view.
            return isAthleteView ? 2 : 1;
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                if (evInvitationWaitingListFragment == null) {
                    evInvitationWaitingListFragment = new EVInvitationWaitingListFragment();
                }

                return evInvitationWaitingListFragment;
            } else if (isAthleteView && position == 1) {
                if (evMyInvitationFragment == null) {
                    evMyInvitationFragment = new EVMyInvitationFragment();
                }

                return evMyInvitationFragment;
            }

            return null;
        }

        /**
         * Titles are only needed in athlete view, because the tab strip is hidden otherwise.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            if (isAthleteView) {
                if (position == 0) {
                    return getString(R.string.invitation_waiting_list);
                } else if (position == 1) {
                    return getString(R.string.my_invitation_status);
                }
            }

            return "";
        }
    }

    /**
     * Ignores convertView and inflates a new row on every call. The closed spinner and the
     * dropdown share this layout.
     */
    public class RankingListAdapter extends ArrayAdapter<Ranking> {
        private LayoutInflater mInflater;

        public RankingListAdapter(Context context, int resource) {
            super(context, resource);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(false, position, parent);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(true, position, parent);
        }

        public View getCustomView(boolean isDropDown, int position, ViewGroup parent) {
            LinearLayout layout = (LinearLayout) mInflater.inflate(R.layout.item_spinner_ev_ranking, parent, false);
            TextView label = (TextView) layout.findViewById(R.id.tv);

            Ranking ranking = getItem(position);

            // Each row shows the ranking number and its formatted date.
            label.setText(String.format(getString(R.string.ranking_number_label), ranking.getNumber(), SportApp.formatDate(ranking.getDate())));

            // The closed spinner always uses the selected colour. In the dropdown, only the row
            // holding the same object as selectedRanking does.
            if (!isDropDown || ranking == selectedRanking) {
                label.setTextColor(getResources().getColor(R.color.dropdown_textColorSelected));
            } else {
                label.setTextColor(getResources().getColor(R.color.dropdown_textColor));
            }

            // The default ranking is shown in bold both in the closed spinner and in the dropdown.
            boolean isDefault = ranking.getOptions().containsKey("isDefault") && (boolean) ranking.getOptions().get("isDefault");
            label.setTypeface(null, isDefault ? Typeface.BOLD : Typeface.NORMAL);

            if (!isDropDown) {
                ImageView arrowDownImageView = new ImageView(getContext());
                LinearLayout.LayoutParams arrowDownImageViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                arrowDownImageView.setLayoutParams(arrowDownImageViewLayoutParams);
                // The margin is set on the params object already attached to the view, so it still
                // takes effect at layout.
                arrowDownImageViewLayoutParams.setMargins(SportApp.dipToPx(10, getContext()), 0, 0, 0);
                arrowDownImageView.setImageResource(R.drawable.arrow_down_p);

                layout.addView(arrowDownImageView);
            }
            return layout;
        }
    }
}
