/*
 * Shows the entries of the show stored on the SportApp singleton as a list with one row per
 * athlete entry, filtered by the events chosen in SelectEventLayout, a search query and an
 * optional country. downloadList asks User to fetch the show's entries, rebuilds the sorted
 * country list from the result, then calls reloadList. reloadList builds a fresh
 * OfficialEntriesAdapter from the current filters, and every filter change (event selection,
 * search text, country dialog, collapsing the search bar) goes through it. onTouch and onItemClick
 * share the toggleStatus flag: a tap near the right edge toggles the status labels, any other tap
 * opens a profile chooser. Pull-to-refresh reuses downloadList with a forced refresh and its own
 * indicator instead of the progress dialog.
 */
package org.velvolor.sportapp;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.velvolor.sportapp.classes.Athlete;
import org.velvolor.sportapp.classes.Country;
import org.velvolor.sportapp.classes.EntryHorse;
import org.velvolor.sportapp.classes.Event;
import org.velvolor.sportapp.classes.FEIEntryStatus;
import org.velvolor.sportapp.classes.Horse;
import org.velvolor.sportapp.classes.HttpRequest;
import org.velvolor.sportapp.classes.Show;
import org.velvolor.sportapp.classes.SportApp;
import org.velvolor.sportapp.classes.SportAppApplication;
import org.velvolor.sportapp.classes.User;
import org.velvolor.sportapp.classes.UserEntry;
import org.velvolor.sportapp.views.SelectEventLayout;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * The activity itself is the list's click and touch listener and the pull-to-refresh listener, so
 * the same instance is registered with the ListView and with PullToRefreshLayout in onCreate.
 */
public class OfficialEntriesActivity extends FragmentActivity
        implements AdapterView.OnItemClickListener, View.OnTouchListener, OnRefreshListener {

    /**
     * Kept so anonymous listeners can pass this activity as a Context without writing
     * OfficialEntriesActivity.this.
     */
    private OfficialEntriesActivity mContext;

    private TextView mTvNoResult;
    private ListView mListView;
    private SelectEventLayout mSelectEventLayout;
    private OfficialEntriesAdapter mAdapter;
    /**
     * Query typed into the SearchView. It is null rather than empty when there is no text filter,
     * which onQueryTextChange enforces.
     */
    private String searchText;
    /**
     * Country filter applied by reloadList, where null means all countries. It is set only by the
     * dialog's OK button and reset when the search bar collapses.
     */
    private Country country;
    /**
     * Pending pick inside the country dialog. It is copied into country only on OK, so Cancel
     * leaves the applied filter unchanged. onPrepareOptionsMenu resets it to country.
     */
    private Country tempCountry;

    /**
     * Distinct countries of the downloaded entries' athletes, sorted by name. Index i here is row
     * i + 1 in the country dialog, because row 0 is the all-countries item. Null until the first
     * download finishes.
     */
    private ArrayList<Country> mCountries;
    /**
     * Modal dialog shown only for downloads not started by pull-to-refresh. It is set back to null
     * once dismissed.
     */
    private ProgressDialog progressDialog;
    private PullToRefreshLayout mPullToRefreshLayout;
    /**
     * Written by onTouch on ACTION_DOWN and read by onItemClick for the same tap. It is true when
     * the tap landed within 70 dp of the list's right edge.
     */
    private boolean toggleStatus = false;
    /**
     * Event picked before this screen opened, read from SportApp. When non-null it becomes the
     * only initially selected event, and it is reported as eventCode in onResume.
     */
    private Event preselectedEvent;
    private Show currentShow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_official_entries);

        // Action bar effects
        ActionBar actionBar = getActionBar();
        // Without an action bar there is no title or up button to set, so the screen closes at
        // once. The return stops the rest of setup from running after finish().
        if (actionBar == null) {
            finish();
            return;
        }
        actionBar.setDisplayHomeAsUpEnabled(true);

        mTvNoResult = (TextView) findViewById(R.id.tvNoResult);

        mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.ptrl);

        // Now setup the PullToRefreshLayout
        ActionBarPullToRefresh.from(this)
                // Mark All Children as pullable
                .allChildrenArePullable()
                        // Set the OnRefreshListener
                .listener(this)
                        // Finally commit the setup
                .setup(mPullToRefreshLayout);

        // Input comes from fields on the SportApp singleton that must be filled before this
        // activity starts, not from Intent extras.
        currentShow = SportApp.getInstance().officialShowEntries;
        preselectedEvent = SportApp.getInstance().officialShowEntriesSelectedEvent;

        // Every later step, including onResume and the menu, reads currentShow. A missing show
        // therefore ends the activity before any list view is wired.
        if(currentShow == null) {
            finish();
            return;
        } else {
            actionBar.setTitle(currentShow.getVenueWithNoc());
            // Subtitle is the start and end dates, each formatted by SportApp.formatDate and
            // joined with " - ".
            actionBar.setSubtitle(SportApp.formatDate(currentShow.getStartDate()) + " - " +
                    SportApp.formatDate(currentShow.getEndDate()));
        }

        mSelectEventLayout = (SelectEventLayout) findViewById(R.id.sel);
        mListView = (ListView) findViewById(R.id.listView);

        // The touch listener sees ACTION_DOWN before the click is delivered, which is how
        // onItemClick knows where on the row the tap landed.
        mListView.setOnTouchListener(this);
        mListView.setOnItemClickListener(this);

        // Remove selector
        mListView.setSelector(android.R.color.transparent);
        mListView.setCacheColorHint(ContextCompat.getColor(this, android.R.color.transparent));

        // Events offered by the selector come from SportApp.officialShowEvents. Each change of
        // selection rebuilds the adapter through reloadList.
        mSelectEventLayout.setEvents(SportApp.getInstance().officialShowEvents,
                getSupportFragmentManager());
        mSelectEventLayout.setSelectEventListener(new SelectEventLayout.SelectEventListener() {
            @Override
            public void onSelectedEventsChanged() {
                reloadList();
            }
        });

        // Narrows the initial selection to the one preselected event. Otherwise the selector keeps
        // whatever selection setEvents gave it.
        if(preselectedEvent!= null) {
            ArrayList<Event> selectedEvents = new ArrayList<Event>();
            selectedEvents.add(preselectedEvent);

            mSelectEventLayout.setSelectedEvents(selectedEvents);
        }

        // First load passes forceRefresh false, unlike the pull-to-refresh path. No refresh is
        // running yet, so the progress dialog is shown.
        downloadList(false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs each time the screen comes to the front. It reports the screen name and user
        // properties, with eventCode sent as null when no event was preselected.
        SportAppApplication application = (SportAppApplication) getApplication();
        application.trackScreenName(this, "My Events - Entries Screen");
        application.trackUserProperty("showCode", currentShow.getCode());
        application.trackUserProperty("eventCode", preselectedEvent == null ? null : preselectedEvent.getCode());
        application.trackUserProperty("personFeiId", User.getInstance().getFeiIdAsString());

    }

    @Override
    protected void onDestroy() {
        // A download still running must not leak the dialog's window with this activity; its
        // answer then finds no dialog to dismiss.
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            // Opens the draft schedule of only the first event that has one. The inner break stops
            // the loop after one activity is started.
            case R.id.dlSchedule:
                for(Event event: currentShow.getEvents()) {
                    if(!event.hasDraftSchedule()) continue;

                    String scheduleUrl = event.getDraftScheduleUrl();
                    Intent intent = new Intent(mContext, DownloadScheduleFileActivity.class);
                    intent.putExtra("DL_FILE_URL", scheduleUrl);
                    intent.putExtra("DL_FILE_OPEN_TYPE", DownloadFileActivity.OPEN_PDF);
                    intent.putExtra("DL_FILE_TITLE",
                            getString(R.string.schedule));
                    intent.putExtra("DL_NEED_DL_BUTTON", true);
                    // PDF name is venue, event type code, start date and end date (via
                    // formatDateHyphen) joined by hyphens, plus ".pdf". For example, venue V and
                    // type T give "V-T-<start>-<end>.pdf".
                    intent.putExtra("DL_PDF_NAME",
                            currentShow.getVenue() + "-" + event.getTypeCode() + "-" +
                                    SportApp.formatDateHyphen(currentShow.getStartDate())
                                    + "-" + SportApp.formatDateHyphen(currentShow.getEndDate())
                                    + ".pdf");
                    startActivity(intent);
                    break;
                }
                // Leaves the switch so the method returns true, even when no event had a draft
                // schedule.
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Shows the country name, or the all-countries string when the country is null.
     */
    private void setButtonCountry(Button btCountry, Country tempCountry) {
        if(tempCountry == null) {
            btCountry.setText(R.string.all_countries_p);
        } else {
            btCountry.setText(tempCountry.getName());
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is built again on every prepare (a menu key prepares it without clearing it).
        menu.clear();
        // Drops any pick left in the country dialog without OK, so the dialog reopens on the
        // filter actually applied.
        tempCountry = country;

        // The download item is added only if at least one event of the show has a draft schedule.
        // This is the same test onOptionsItemSelected uses to pick the event.
        boolean hasDraftSchedule = false;
        for(Event event: currentShow.getEvents()) {
            if(!event.hasDraftSchedule()) continue;

            hasDraftSchedule = true;
            break;
        }

        if(hasDraftSchedule)
            menu.add(Menu.NONE, R.id.dlSchedule, 0, R.string.download_schedule)
                .setIcon(R.drawable.ico_dl_schedule)
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        // The search item's action view holds both the SearchView and the country button, so both
        // appear only while the item is expanded.
        MenuItem item = menu.add(R.string.search)
                .setIcon(R.drawable.ico_search)
                .setActionView(R.layout.menu_result_search)
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        final Button btCountry = (Button) item.getActionView().findViewById(R.id.btCountry);
        final SearchView searchView = (SearchView) item.getActionView().findViewById(R.id.searchView);

        // Reset search and country filter when the search bar is collapsed
        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing clears both filters together and rebuilds the list, so a hidden
                // search bar never leaves a filter applied.
                searchText = null;
                country = null;
                setButtonCountry(btCountry, null);
                reloadList();
                return true;
            }
        });

        // Hide Country button when the search field has focus
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The country button is hidden while the query field has focus and shown again
                // when focus leaves.
                btCountry.setVisibility(hasFocus ? View.GONE : View.VISIBLE);
            }
        });

        // Set a functional search
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextChange(String newText) {
                searchText = newText;
                // Empty text is stored as null, so isSearching and formatList treat a cleared
                // query as no query.
                if (newText == null || newText.equals("")) {
                    searchText = null;
                }
                reloadList();
                return false;
            }

            public boolean onQueryTextSubmit(String query) {
                // Submit is consumed without action, because filtering already ran on every text
                // change.
                return true;
            }
        });

        setButtonCountry(btCountry, tempCountry);

        // Set country button clickable
        btCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dialog rows are the all-countries row followed by mCountries in sorted order.
                // mCountries is only filled once a download has finished.
                ArrayList<CharSequence> countries = new ArrayList<CharSequence>();
                countries.add(mContext.getString(R.string.all_countries));
                for(Country nation: mCountries) {
                    countries.add(nation.getName());
                }

                CharSequence[] countriesArray = countries
                        .toArray(new CharSequence[countries.size()]);

                // The applied country maps to a row by adding 1. For example, the third country
                // (index 2) is row 3. A country not in mCountries gives indexOf -1, so row 0 ends
                // up checked.
                int checkedItem = 0;
                if(tempCountry != null)
                    checkedItem = mCountries.indexOf(tempCountry) + 1;

                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setSingleChoiceItems(countriesArray, checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Picking a row only updates tempCountry. Row 0 means all countries, and
                        // row n picks mCountries[n - 1].
                        tempCountry = null;
                        if(which > 0) {
                            tempCountry = mCountries.get(which - 1);
                        }
                    }
                });
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only OK applies the pick, rebuilds the list and relabels the button.
                        country = tempCountry;
                        reloadList();
                        setButtonCountry(btCountry, country);
                    }
                });
                // Cancel keeps country. The unapplied pick stays in tempCountry until the menu is
                // prepared again.
                builder.setNegativeButton(R.string.cancel, null);
                builder.show();
            }
        });

        return true;
    }

    private void downloadList(boolean forceRefresh) {
        // A running pull-to-refresh already shows its own indicator, so the modal dialog is used
        // only for other loads. The dialog cannot be cancelled, so the user waits for onFinish.
        if(!mPullToRefreshLayout.isRefreshing()) {
            progressDialog = new ProgressDialog(OfficialEntriesActivity.this);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        // The callback does not branch on isSuccess. It always rebuilds from whatever
        // getOfficialEntriesShow returns, then ends the indicator that was started.
        User.getInstance().requestEntriesShow(currentShow, new HttpRequest.RequestResponse() {
            @Override
            public void onFinish(boolean isSuccess) {
                // Rebuilt from scratch on every download. contains() keeps each country once, and
                // NOC codes that SportApp cannot resolve to a Country are left out.
                mCountries = new ArrayList<Country>();
                for(UserEntry entry: User.getInstance().getOfficialEntriesShow(currentShow)) {
                    Country country = SportApp.getInstance().getCountry(entry.getAthlete().getCountryCodeNOC());
                    if(country != null && !mCountries.contains(country)) {
                        mCountries.add(country);
                    }
                }

                // Sort Country list
                Collections.sort(mCountries, new Comparator<Country>() {
                @Override
                public int compare(Country countryA, Country countryB) {
                    return countryA.getName().compareToIgnoreCase(countryB.getName());
                }
                });

                reloadList();

                // Ends whichever indicator downloadList started: the pull-to-refresh spinner if
                // one is running, otherwise the progress dialog.
                if(mPullToRefreshLayout.isRefreshing()) {
                    mPullToRefreshLayout.setRefreshComplete();
                } else if(progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        }, forceRefresh);
    }

    /**
     * Builds a new adapter instead of updating the old one, so all filters run once in the
     * adapter's constructor. The new adapter starts with showStatus false, so status labels are
     * hidden again after every reload.
     */
    private void reloadList() {
        mAdapter = new OfficialEntriesAdapter(OfficialEntriesActivity.this,
                User.getInstance().getOfficialEntriesShow(currentShow),
                searchText, country, mSelectEventLayout.getSelectedEvents());
        mListView.setAdapter(mAdapter);

        // The no-result text is shown only for an empty list and cleared otherwise, so a stale
        // message never sits under visible rows.
        if(mAdapter.getCount() == 0) {
            mTvNoResult.setVisibility(View.VISIBLE);
            // The message separates "no match for the text or country filter" from "no entries".
            // An event selection alone does not count as searching.
            mTvNoResult.setText(mAdapter.isSearching() ? R.string.no_search_results
                    : R.string.official_no_entries);
        } else {
            mTvNoResult.setVisibility(View.GONE);
            mTvNoResult.setText(null);
        }
    }

    /**
     * Filters and sorts the entries once at construction. Each row is one entry, with one line per
     * entry horse inside it.
     */
    private class OfficialEntriesAdapter extends BaseAdapter {

        /**
         * Lower-cased copy of the query, so the name matching in formatList ignores case.
         */
        private String searchText;
        private Country country;

        private LayoutInflater mInflater;
        private Context mContext;

        private class ViewHolderAthlete {
            public TextView tvAthlete;
            public TextView tvFeiId;
            public ImageView ivFlag;
            private LinearLayout llEntries;
        }

        private ArrayList<UserEntry> mList;
        /**
         * Filtered and sorted rows. onItemClick reads them through the outer class to map a
         * position back to its entry.
         */
        private ArrayList<UserEntry> athletesEntries;
        private ArrayList<Event> mEvents;
        /**
         * Status-label views of each drawn row, keyed by list position, so toggleStatus can show
         * or hide labels already on screen.
         */
        private HashMap<Integer, ArrayList<View>> views = new HashMap<>();
        /**
         * Whether the per-horse status labels are visible. New labels are drawn with alpha 0 while
         * this is false.
         */
        private boolean showStatus = false;

        private OfficialEntriesAdapter(Context mContext, ArrayList<UserEntry> mList, String searchText,
                                       Country country, ArrayList<Event> mEvents) {
            this.searchText = searchText == null ? null : searchText.toLowerCase();
            this.country = country;
            this.mContext = mContext;
            this.mInflater = LayoutInflater.from(mContext);
            this.mEvents = mEvents;
            this.athletesEntries = new ArrayList<>();

            setList(mList);
        }

        protected void setList(ArrayList<UserEntry> mList) {
            this.mList = mList;
            formatList();
        }

        /**
         * An entry passes only when its event's uid equals the uid of one of the selected events.
         * With no selected events, nothing passes.
         */
        private boolean isVisibleEvent(Event entryEvent) {
            for (Event event : mEvents) {
                if (event.getEventUid() == entryEvent.getEventUid()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Two passes. The first keeps entries whose athlete NOC equals the filter country's NOC
         * code (any country when it is null) and whose event is selected. The second applies the
         * text query, and the result is then sorted.
         */
        protected void formatList() {
            ArrayList<UserEntry> filteredList = new ArrayList<>();

            for (UserEntry entry : mList) {
              if(country == null || entry.getAthlete().getCountryCodeNOC().equals(country.getNocCode())) {
                if(isVisibleEvent(entry.getEvent())) {
                    filteredList.add(entry);
                }
              }
            }

            for (UserEntry entry : filteredList) {
                // The query matches the athlete's label name in lower case, or the athlete FEI id
                // as a decimal string. Otherwise it can match the name or FEI id of any non-slot
                // first horse. For example, query "12" matches athlete FEI id 10123.
                if (searchText != null) {
                    boolean isFound = false;
                    if (entry.getAthlete().getLabelName().toLowerCase().contains(searchText)
                            || String.valueOf(entry.getAthlete().getFeiId()).contains(searchText)) {
                        isFound = true;
                    } else {
                        for (EntryHorse entryHorse : entry.getEntryHorses()) {
                            if(!entryHorse.getFirstHorse().isSlot &&
                                    (entryHorse.getFirstHorse().getName().toLowerCase().contains(searchText)
                                    || entryHorse.getFirstHorse().getFeiId().toLowerCase().contains(searchText))) {
                                isFound = true;
                                break;
                            }
                        }
                    }

                    if(!isFound) continue;
                }

                athletesEntries.add(entry);
            }

            // Case-sensitive order by full name, so rows of one athlete in different events sit
            // next to each other.
            Collections.sort(athletesEntries, new Comparator<UserEntry>() {
                @Override
                public int compare(UserEntry lhs, UserEntry rhs) {
                    return lhs.getAthlete().getFullName().compareTo(rhs.getAthlete().getFullName());
                }
            });
        }

        @Override
        public int getCount() {
            return athletesEntries.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolderAthlete holder;

            // A new row is inflated only when there is no recycled view. A recycled view carries
            // its ViewHolderAthlete in its tag, which avoids repeated findViewById calls.
            if (convertView == null) {
                holder = new ViewHolderAthlete();

                convertView = mInflater.inflate(R.layout.item_official_entries, null, false);

                holder.tvAthlete = (TextView) convertView.findViewById(R.id.tvAthlete);
                holder.tvFeiId = (TextView) convertView.findViewById(R.id.tvFeiId);
                holder.ivFlag = (ImageView) convertView.findViewById(R.id.ivFlag);
                holder.llEntries = (LinearLayout) convertView.findViewById(R.id.llEntries);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolderAthlete) convertView.getTag();
            }

            UserEntry userEntry = athletesEntries.get(position);

            Athlete athlete = userEntry.getAthlete();

            holder.tvAthlete.setText(athlete.getFullName() + " (" + athlete.getCountryCodeNOC() + ")");
            holder.tvFeiId.setText(String.valueOf(athlete.getFeiId()));

            SportApp.getInstance().setFlagImageIntoImageView(athlete.getCountryCodeNOC(), holder.ivFlag);

            // A recycled row still holds the horse lines of its previous entry, so they are
            // removed before new ones are added.
            holder.llEntries.removeAllViews();

            // Forgets the earlier status views stored for this position. The new list is stored
            // after the loop.
            if(views.containsKey(position)) {
                views.remove(position);
            }

            ArrayList<View> viewsStatus = new ArrayList<View>();
            // The athlete's name, FEI id and flag stay gray unless at least one horse has status
            // 8, the case the switch maps to status_accepted.
            boolean isGray = true;
            for(EntryHorse entryHorse: userEntry.getEntryHorses()) {
                boolean isAccepted = entryHorse.getStatus() == FEIEntryStatus.EntryStatusAccepted;

                if(isAccepted) {
                    isGray = false;
                }

                // Statuses not listed in the switch keep transparent colors and no label.
                int colorStatus = android.R.color.transparent;
                int colorText = android.R.color.transparent;
                int stringRes = 0;
                switch (entryHorse.getStatus()) {
                    case FEIEntryStatus.EntryStatusAccepted:
                        colorStatus = R.color.status_accepted;
                        colorText = R.color.white;
                        stringRes = R.string.status_accepted;
                        break;
                    case FEIEntryStatus.EntryStatusWithdrawn:
                        colorStatus = R.color.status_withdrawn;
                        colorText = R.color.white;
                        stringRes = R.string.status_withdrawn;
                        break;
                    case FEIEntryStatus.EntryStatusWaitingList:
                        colorStatus = R.color.status_waiting_list;
                        colorText = R.color.white;
                        stringRes = R.string.status_waiting_list;
                        break;
                    case FEIEntryStatus.EntryStatusDefinite:
                        colorStatus = R.color.status_definite;
                        colorText = R.color.white;
                        stringRes = R.string.status_definite;
                        break;
                    case FEIEntryStatus.EntryStatusRejected:
                        colorStatus = R.color.status_rejected;
                        colorText = R.color.white;
                        stringRes = R.string.status_rejected;
                        break;
                    case FEIEntryStatus.EntryStatusPendingSubstitution:
                        colorStatus = R.color.status_pending_substitution;
                        colorText = R.color.white;
                        stringRes = R.string.waiting_for_oc;
                        break;
                    case FEIEntryStatus.EntryStatusPendingAddition:
                        colorStatus = R.color.status_pending_addition;
                        colorText = R.color.white;
                        stringRes = R.string.waiting_for_oc;
                        break;
                }

                RelativeLayout relLayout = new RelativeLayout(mContext);
                LinearLayout.LayoutParams relLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // Each horse line is a RelativeLayout with a 3 dp bottom gap. Its children are
                // laid out from the right: status bar, horse FEI id, event type code, then the
                // horse name filling the rest.
                relLayoutParams.setMargins(0, 0, 0, SportApp.dipToPx(3, mContext));
                relLayout.setLayoutParams(relLayoutParams);
                holder.llEntries.addView(relLayout);

                View llStatus = new View(mContext);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        SportApp.dipToPx(3, mContext),
                        SportApp.dipToPx(10, mContext));
                // A 3 x 10 dp colored bar at the right edge, aligned to the top and bottom of the
                // horse FEI id text. It is drawn at half alpha unless the horse is accepted.
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.ALIGN_TOP, R.id.tvHorseFeiId);
                params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.tvHorseFeiId);
                llStatus.setLayoutParams(params);
                if(!isAccepted) {
                    llStatus.setBackgroundColor(SportApp.adjustAlpha(getResources()
                            .getColor(colorStatus), 0.5f));
                } else {
                    llStatus.setBackgroundColor(getResources().getColor(colorStatus));
                }
                llStatus.setId(R.id.llStatus);
                relLayout.addView(llStatus);

                TextView tvHorseFeiId = new TextView(mContext);
                // The horse FEI id is 65 dp wide and right-aligned, with a 3 dp gap before the
                // status bar.
                RelativeLayout.LayoutParams layoutParamsHorseFeiId = new RelativeLayout.LayoutParams(SportApp.dipToPx(65
                        , mContext),
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParamsHorseFeiId.setMargins(0, 0, SportApp.dipToPx(3, mContext), 0);
                layoutParamsHorseFeiId.addRule(RelativeLayout.LEFT_OF,
                        llStatus.getId());
                tvHorseFeiId.setLayoutParams(layoutParamsHorseFeiId);
                tvHorseFeiId.setText(entryHorse.getFirstHorse().getFeiId());
                tvHorseFeiId.setId(R.id.tvHorseFeiId);
                tvHorseFeiId.setSingleLine(true);
                tvHorseFeiId.setGravity(Gravity.RIGHT);
                tvHorseFeiId.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                tvHorseFeiId.setTextColor(getResources().getColor(R.color.officialGray));
                relLayout.addView(tvHorseFeiId);

                TextView tvEvent = new TextView(mContext);
                RelativeLayout.LayoutParams layoutParamsEvent = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // The event type code sits just left of the FEI id. It is the entry's event, so it
                // is the same on every horse line of the row.
                layoutParamsEvent.addRule(RelativeLayout.LEFT_OF, tvHorseFeiId.getId());
                tvEvent.setLayoutParams(layoutParamsEvent);
                tvEvent.setText(userEntry.getEvent().getTypeCode());
                tvEvent.setId(R.id.tvEvent);
                tvEvent.setSingleLine(true);
                tvEvent.setGravity(Gravity.RIGHT);
                tvEvent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                tvEvent.setTextColor(getResources().getColor(R.color.officialGray));
                relLayout.addView(tvEvent);

                TextView tvHorse = new TextView(mContext);
                RelativeLayout.LayoutParams layoutParams =
                        new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                // The horse name spans from the parent's left edge to the event code and is
                // ellipsized at the end. Slot horses show the horse_slot string instead of a name.
                layoutParams.addRule(RelativeLayout.LEFT_OF, tvEvent.getId());
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                tvHorse.setLayoutParams(layoutParams);
                Horse horse = entryHorse.getFirstHorse();
                tvHorse.setText(horse.isSlot? mContext.getResources().getText(R.string.horse_slot): horse.getName());
                tvHorse.setSingleLine(true);
                tvHorse.setEllipsize(TextUtils.TruncateAt.END);
                tvHorse.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                // Only non-accepted horses are grayed. Accepted ones keep the TextView's default
                // color.
                if(!isAccepted) {
                    tvHorse.setTextColor(getResources().getColor(R.color.officialGray));
                }
                relLayout.addView(tvHorse);

                // The status label overlays the FEI id area. It aligns with the FEI id's left, top
                // and bottom and with the parent's right edge, so when visible it covers both the
                // id and the colored bar.
                LinearLayout statusLayout = new LinearLayout(mContext);
                RelativeLayout.LayoutParams statusLayoutParams =
                        new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.MATCH_PARENT);
                statusLayoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.tvHorseFeiId);
                statusLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.tvHorseFeiId);
                statusLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                statusLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, tvHorseFeiId.getId());
                statusLayoutParams.leftMargin = SportApp.dipToPx(3, mContext);
                statusLayout.setLayoutParams(statusLayoutParams);
                statusLayout.setBackgroundResource(colorStatus);
                statusLayout.setGravity(Gravity.CENTER);
                relLayout.addView(statusLayout);

                // Status text view
                TextView tvStatus = new TextView(mContext);
                LinearLayout.LayoutParams tvStatusLayoutParams =
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                if(stringRes != 0) tvStatus.setText(stringRes);
                tvStatus.setTextColor(getResources().getColor(colorText));
                tvStatus.setLayoutParams(tvStatusLayoutParams);
                tvStatus.setTextColor(Color.WHITE);
                tvStatus.setTextSize(8);
                tvStatus.setGravity(Gravity.CENTER);
                statusLayout.addView(tvStatus);

                // Labels of newly drawn rows follow the adapter's current toggle state.
                if(!showStatus) {
                    statusLayout.setAlpha(0f);
                }

                // Only the label container is recorded, since toggling its alpha also hides or
                // shows the text inside it.
                viewsStatus.add(statusLayout);
            }

            views.put(position, viewsStatus);

            // Colors are set in both branches because a recycled row may carry the other state
            // from its previous entry.
            if(isGray) {
                holder.tvAthlete.setTextColor(getResources().getColor(R.color.officialGray));
                holder.tvFeiId.setTextColor(getResources().getColor(R.color.officialGray));
                holder.ivFlag.setAlpha(0.3f);
            } else {
                holder.tvAthlete.setTextColor(getResources().getColor(android.R.color.black));
                holder.tvFeiId.setTextColor(getResources().getColor(android.R.color.black));
                holder.ivFlag.setAlpha(1f);
            }

            return convertView;
        }

        /**
         * Flips visibility of every label stored in views at once. Rows not yet drawn pick up
         * showStatus when getView runs.
         */
        public void toggleStatus() {
            showStatus = !showStatus;

            for(Map.Entry<Integer, ArrayList<View>> entry: this.views.entrySet()) {
                for(View view: entry.getValue()) {
                    view.setAlpha(showStatus? 1f : 0f);
                }
            }
        }

        /**
         * True when a text query or a country filter is set. The event selection is not counted.
         */
        public boolean isSearching() {
            return searchText != null || country != null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap flagged by onTouch only toggles the labels of all rows, then clears the flag. The
        // next tap opens the dialog unless it is also near the edge.
        if(toggleStatus) {
            mAdapter.toggleStatus();

            toggleStatus = false;
            return;
        }

        // The position indexes athletesEntries directly, because the list has no header rows.
        UserEntry entry = mAdapter.athletesEntries.get(position);

        final Athlete athlete = entry.getAthlete();
        // Item 0 is the athlete, and items 1..n are the non-slot horses in entry order. horses is
        // kept in parallel, so item k maps to horses[k - 1].
        final ArrayList<CharSequence> popUpItems = new ArrayList<CharSequence>();
        popUpItems.add(athlete.getLabelName());
        final ArrayList<Horse> horses = new ArrayList<Horse>();
        for(EntryHorse entryHorse: entry.getEntryHorses()) {
            if(entryHorse.getFirstHorse().isSlot) continue;
            popUpItems.add(entryHorse.getFirstHorse().getName());
            horses.add(entryHorse.getFirstHorse());
        }

        CharSequence[] items = popUpItems.toArray(new CharSequence[popUpItems.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which == 0) {
                    SportApp.getInstance().displayProfileAthlete(athlete, mContext);
                } else {
                    SportApp.getInstance().displayProfileHorse(horses.get(which - 1), mContext);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Always returns false, so the ListView still handles the touch and later delivers
        // onItemClick.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A touch near the right edge toggles the status labels instead of opening the item
                toggleStatus = false;
                // Suppose the list is 400 px wide and 70 dp converts to 140 px. A touch at x = 300
                // is 100 px from the edge, which is not more than 140, so toggleStatus becomes
                // true. A touch at x = 200 is 200 px away, so it does not.
                if (v.getMeasuredWidth() - event.getX()
                        > SportApp.dipToPx(70, this)) {
                    return false;
                }
                toggleStatus = true;
                break;
        }

        return false;
    }

    @Override
    public void onRefreshStarted(View view) {
        // Forces a refresh. Because the layout already reports refreshing, downloadList skips the
        // progress dialog.
        downloadList(true);
    }
}
