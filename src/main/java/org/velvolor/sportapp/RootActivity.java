/*
 * Runs the app's main screen: one ViewPager that switches between a one-page home adapter and a
 * five-tab sections adapter, driven by a custom tab bar in the action bar and a sidebar in a left
 * drawer. Tab taps and page swipes both lead to updateTitle, which sets the title strip and asks
 * the sections adapter to call onAppear on the shown fragment once per change. The options menu is
 * rebuilt for each tab: Results, and Me in list mode, get a search field with a country picker;
 * the other tabs get a plain search whose text is routed to the matching fragment through the
 * registered FilterListener list. Launch and new intents are parsed into a pending team-reports
 * request or a wish to open the Me tab, which onResume acts on once the user is logged in. Login
 * changes reported by the User singleton refresh the sidebar and the pager, and return to home
 * when the Me tab loses its logged-in user.
 */
package org.velvolor.sportapp;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import org.velvolor.sportapp.classes.Country;
import org.velvolor.sportapp.classes.FileCache;
import org.velvolor.sportapp.classes.ImageCache;
import org.velvolor.sportapp.classes.PdfCache;
import org.velvolor.sportapp.classes.SportApp;
import org.velvolor.sportapp.classes.User;
import org.velvolor.sportapp.views.MyTabBar;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself with the User singleton in onCreate and unregisters in onDestroy, so
 * onStatusChanged reaches it between those two calls.
 */
public class RootActivity extends FragmentActivity implements User.UserListener {

    private String TAG = "Root Activity";
    /**
     * Static reference set in onCreate to the latest created instance; listeners and
     * showTeamReportsActivity use it as the Context for intents and dialogs.
     */
    public static RootActivity mContext;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    private MyTabBar mMyTabBar;
    /**
     * Set just before the plain search view drops focus on submit; the focus listener clears it on
     * the next focus change.
     */
    private boolean searchViewFocusCleared = false;
    /**
     * Set by intent extras ("showMyEntries", or a "data" value that is not valid JSON) and by
     * showLoginActivity; onResume then switches to the Me tab if the user is logged in, and resets
     * the flag unless it returned early to open team reports.
     */
    private boolean wantsToShowTabMe = false;
    private LinearLayout llPageTitle;
    private TextView tvPageTitle;
    /**
     * Page indices shared by the tab bar, the sections adapter and the menu; Me is last, so a page
     * count of 4 while logged out simply drops it.
     */
    private final int TAB_INDEX_EVENTS  = 0,
                        TAB_INDEX_RESULTS = 1,
                        TAB_INDEX_ATHLETES = 2,
                        TAB_INDEX_HORSES = 3,
                        TAB_INDEX_ME = 4;
    /**
     * Created lazily by the sections adapter's getters and added to filterListeners on creation;
     * because they live on the activity, they outlive adapter swaps between home and tabs.
     */
    private EventsFragment mEventsFragment;
    private ResultsFragment mResultsFragment;
    private AthletesFragment mAthletesFragment;
    private HorsesFragment mHorsesFragment;
    private MeFragment mMeFragment;
    private SideBarAdapter mSidebarAdapter;
    /**
     * Receives discipline filter changes when the drawer closes, and search text through
     * triggerSearchBarTextListener, which picks one listener by exact class.
     */
    private ArrayList<FilterListener> filterListeners;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * True while the home adapter is on the pager; the tab and page-change callbacks, the menu and
     * onStatusChanged all check it.
     */
    private boolean isShowingHome;
    private HomeSectionsPagerAdapter mHomeSectionsPagerAdapter;
    private HomeFragment mHomeFragment;

    @Override
    public void onStatusChanged(boolean logged) {
        if(mSidebarAdapter!=null) mSidebarAdapter.notifyDataSetChanged();

        if(mSectionsPagerAdapter!=null && !isShowingHome) {
            if (!logged && mViewPager.getCurrentItem() == TAB_INDEX_ME) {
                showHome(true);
            } else {
                mSectionsPagerAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Position whose fragment last got onAppear; -1 means none. showHome(true) resets it, so
     * returning to the tabs fires onAppear again even for the same tab.
     */
    private int lastTriggeredItem;
    /**
     * Country shown on the search menu's country button and the pending choice in the picker
     * dialog; null means all countries.
     */
    private Country tempResultsCountry;

    public RootActivity(){
        teamReportsNotification = null;
        tempResultsCountry = null;
        lastTriggeredItem = -1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Notification channels exist only from Android 8.0 (API 26); recreating a channel with
        // the same id and values does nothing, so repeated onCreate calls add no duplicates.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            String channelId  = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.fcm_fallback_notification_channel_label);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_LOW));

        }

        // Logs every launch extra for debugging; the extras are parsed for real by
        // checkExtraBundle at the end of onCreate.
        if (getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                Object value = getIntent().getExtras().get(key);
                Log.d(TAG, "Key: " + key + " Value: " + value);
            }
        }

        FileCache.deleteCopyFiles(this);
        // Registered before any view exists, so a status change arriving early hits
        // onStatusChanged's null checks on mSidebarAdapter and mSectionsPagerAdapter.
        User.getInstance().addUserListener(this);
        setContentView(R.layout.activity_root);

        // One week, passed as the age limit to both caches.
        ImageCache.getInstance().deleteFiles(DateUtils.WEEK_IN_MILLIS);
        PdfCache.getInstance().deleteFiles(DateUtils.WEEK_IN_MILLIS);

        // The title strip views must be found before setPageTitle(null) and showHome below use
        // them.
        llPageTitle = (LinearLayout)findViewById(R.id.llPageTitle);
        tvPageTitle = (TextView)findViewById(R.id.tvPageTitle);
        filterListeners = new ArrayList<FilterListener>();
        mContext = this;
        ActionBar actionBar = getActionBar();
        // Without an action bar, setup stops here: the tab bar, pager, drawer and sidebar are
        // never built and the launch extras are not read.
        if(actionBar==null) return;

        // Tabs are added in TAB_INDEX order, so a tab's position equals its pager page index.
        mMyTabBar = new MyTabBar(this).setShowIndicator(false)
                .addTab(R.drawable.tab_events)
                .addTab(R.drawable.tab_results)
                .addTab(R.drawable.tab_athletes)
                .addTab(R.drawable.tab_horses)
                .addTab(R.drawable.tab_me);
        // onBeforeTabSelected vetoes Me while logged out and opens login instead;
        // showLoginActivity sets wantsToShowTabMe, so the onResume after a successful login lands
        // on Me.
        mMyTabBar.setOnTabSelected(new MyTabBar.MyTabBarListener() {
            @Override
            public void onTabSelected(int position) {
                // Leaving home first puts the sections adapter on the pager, so setCurrentItem and
                // updateTitle act on the tab pages.
                if(isShowingHome) showHome(false);
                invalidateOptionsMenu();
                mViewPager.setCurrentItem(position);
                updateTitle(position);
            }

            @Override
            public boolean onBeforeTabSelected(int position) {
                if(position==TAB_INDEX_ME && !User.getInstance().isLogged()){
                    showLoginActivity();
                    return false;
                }
                return true;
            }
        });


        // Home-as-up shows the drawer toggle icon; the custom view puts the tab bar in place of
        // the title.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(mMyTabBar);

        mViewPager = (ViewPager) findViewById(R.id.pager);
        // A limit of 5 keeps every other page alive off screen, so swiping between tabs does not
        // tear fragments down.
        mViewPager.setOffscreenPageLimit(5);
        // Keeps the tab bar and title in step with swipes. It is skipped while home shows, since
        // the home adapter's page 0 is not the Events tab.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if(!isShowingHome){
                    mMyTabBar.setSelectedTab(position, false);
                    updateTitle(position);
                    invalidateOptionsMenu();
                }
            }
        });

        setPageTitle(null);

        final ListView lvSideBar = (ListView)findViewById(R.id.lvSideBar);
        mSidebarAdapter = new SideBarAdapter(this);
        // Home and My Reports both close the drawer first; the logout callback has an empty body
        // here.
        mSidebarAdapter.setSideBarListener(new SideBarAdapter.SideBarListener() {
            @Override
            public void onHomeSelected() {
                mDrawerLayout.closeDrawer(lvSideBar);
                showHome(true);
            }

            @Override
            public void onMyReportSelected(){
                mDrawerLayout.closeDrawer(lvSideBar);
                // Null arguments make showTeamReportsActivity open the dashboard action with no
                // target or day.
                showTeamReportsActivity(null, null, null);
            }

            @Override
            public void onUserLogout() {
            }
        });
        // The adapter is both the list's data source and its item click handler.
        lvSideBar.setOnItemClickListener(mSidebarAdapter);
        lvSideBar.setAdapter(mSidebarAdapter);

        mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        // On close, the sidebar's discipline value is compared with the app-wide one; only a
        // change is stored and sent to every registered fragment, so opening and closing without
        // edits causes no reload.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                int newValue = mSidebarAdapter.getFilterDisciplines();
                if(newValue!=SportApp.getInstance().getFilterDisciplines()){
                    SportApp.getInstance().setFilterDisciplines(newValue);
                    for(FilterListener listener : filterListeners) listener.onFilterDisciplinesChanged();
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // Refreshes the sidebar when the user starts dragging the closed drawer, so it
                // shows current values as it slides in.
                if(newState==DrawerLayout.STATE_DRAGGING && !mDrawerLayout.isDrawerOpen(Gravity.LEFT)){
                    mSidebarAdapter.notifyDataSetChanged();
                }
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // isShowingHome starts false, so this installs the home adapter and marks home as showing.
        showHome(true);

        // first bundle extras
        checkExtraBundle(getIntent().getExtras());
    }

    /**
     * Holds the action, show and day taken from a notification until onResume can open the reports
     * page; any field may be null.
     */
    public class TeamReportsNotification{
        public String ActionCode;
        public String ShowCode;
        public String Day;

        public TeamReportsNotification(String actionCode, String showCode, String day){
            ActionCode = actionCode;
            ShowCode = showCode;
            Day = day;
        }
    }

    /**
     * Only one request is pending at a time; a later intent overwrites it, and onResume clears it
     * after use.
     */
    private TeamReportsNotification teamReportsNotification = null;


    /**
     * Builds the reports URL from the user's JSON web token. The action defaults to dashboard, and
     * target and day are appended only when non-empty. For example, actionCode null, showCode "S1"
     * and day "" give "...token=<jwt>&action=dashboard&target=S1".
     */
    protected void showTeamReportsActivity(String actionCode, String showCode, String day){

        String strUrl = "https://team-reporting.example/mobile_login?token=";
        strUrl += User.getInstance().getJsonWebToken();


        if(actionCode!=null && !actionCode.isEmpty())
            strUrl += "&action=" + actionCode;
        else
            strUrl += "&action=dashboard";

        if(showCode!=null && !showCode.isEmpty())
            strUrl += "&target=" + showCode;


        if(day!=null && !day.isEmpty())
            strUrl += "&day=" + day;

        // WebViewActivity gets the URL, a title resource id and, when the package lookup works, a
        // user agent.
        Intent intent = new Intent(RootActivity.mContext, WebViewActivity.class);
        intent.putExtra("url", strUrl);



        intent.putExtra("resIdTitle", R.string.my_reports);

        // The placeholders are replaced with the app's versionName and the default locale's
        // language name. If the lookup throws, no userAgent extra is added, but the activity still
        // starts.
        String strUserAgent = "FEI SportApp Android - version_code - current_language";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;

            // getDisplayLanguage gives a language name such as "English" or "español", not a code
            // like "en".
            String currentLanguage = Locale.getDefault().getDisplayLanguage();

            strUserAgent = strUserAgent.replace("version_code", version).replace("current_language", currentLanguage);
            intent.putExtra("userAgent", strUserAgent);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        startActivity(intent);

    }


    /**
     * Both tab selection and page swipes call this, so one change can arrive twice;
     * triggerSelectedItem's lastTriggeredItem check keeps onAppear from firing twice. Positions
     * outside the five tabs leave the title unchanged and are ignored by triggerSelectedItem.
     */
    protected void updateTitle(int itemPosition){
        switch (itemPosition){
            case TAB_INDEX_EVENTS:
                setPageTitle(R.string.title_section_events);
                break;
            case TAB_INDEX_RESULTS:
                setPageTitle(R.string.title_section_results);
                break;
            case TAB_INDEX_ATHLETES:
                setPageTitle(R.string.title_section_athletes);
                break;
            case TAB_INDEX_HORSES:
                setPageTitle(R.string.title_section_horses);
                break;
            case TAB_INDEX_ME:
                setPageTitle(R.string.title_section_me);
                break;
        }

        mSectionsPagerAdapter.triggerSelectedItem(itemPosition);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if(intent==null) return;
        checkExtraBundle(intent.getExtras());
    }

    /**
     * Accepts two formats. A "data" key holding JSON is handled alone and returns at once.
     * Otherwise flat keys are read: ACTION=showMyEntries asks for the Me tab, and ActionCode, with
     * optional ShowCode and Day, builds a reports request. One bundle can set both, and onResume
     * gives the reports request priority.
     */
    protected void checkExtraBundle(Bundle extras){

        if(extras == null) return;

        if(extras.containsKey("data")){
            checkExtraBundleWithJsonString(extras.getString("data"));
            return;
        }

        if(extras.containsKey("ACTION") && extras.getString("ACTION").equals("showMyEntries"))
                wantsToShowTabMe = true;

        if(extras.containsKey("ActionCode"))
        {
            String actionCode = extras.getString("ActionCode");
            String showCode = null;
            String day = null;
            if(extras.containsKey("ShowCode")) showCode = extras.getString("ShowCode");
            if(extras.containsKey("Day")) day = extras.getString("Day");
            teamReportsNotification = new TeamReportsNotification(actionCode, showCode, day);
        }
    }

    /**
     * The keys action_code, show and day are all optional; an object with none of them still
     * creates a request with all nulls, which opens the dashboard. JSON that fails to parse falls
     * back to asking for the Me tab.
     */
    protected void checkExtraBundleWithJsonString(String data){
        try {
            JSONObject jsonObject = new JSONObject(data);
            String actionCode = null;
            String showCode = null;
            String day = null;
            if(jsonObject.has("action_code")) actionCode = jsonObject.getString("action_code");
            if(jsonObject.has("show")) showCode = jsonObject.getString("show");
            if(jsonObject.has("day")) day = jsonObject.getString("day");
            teamReportsNotification = new TeamReportsNotification(actionCode, showCode, day);
        } catch (JSONException e) {
            // simplemente mostramos mi cuenta
            wantsToShowTabMe = true;
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // The user singleton outlives this screen, so it stops calling it.
        User.getInstance().removeUserListener(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mSidebarAdapter.notifyDataSetChanged();
        if(teamReportsNotification!=null && User.getInstance().isLogged()){
            showTeamReportsActivity(teamReportsNotification.ActionCode, teamReportsNotification.ShowCode, teamReportsNotification.Day);
            teamReportsNotification = null;
            return;
        }
        else if(wantsToShowTabMe && User.getInstance().isLogged()) {
            if(isShowingHome) showHome(false);
            // The page switch is posted with a 10 ms delay, so it runs after this resume returns
            // and after the adapter swap above.
            mViewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Setting the page fires onPageSelected, which selects Me on the tab bar, sets
                    // the title and calls onAppear.
                    mViewPager.setCurrentItem(TAB_INDEX_ME);
                }
            }, 10);
        }
        wantsToShowTabMe = false;
    }

    /**
     * A null country shows the all-countries label.
     */
    private void setButtonCountry(Button btCountry, Country country){
        // sets country name
        if(country==null) btCountry.setText(R.string.all_countries_p);
        else btCountry.setText(country.getName());
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        if(isShowingHome){
            return super.onPrepareOptionsMenu(menu);
        }

        // && binds tighter than ||, so this reads: Results, or (Me with an existing MeFragment in
        // list mode).
        if(mMyTabBar.getSelectedTab() == TAB_INDEX_RESULTS ||
                mMyTabBar.getSelectedTab() == TAB_INDEX_ME && MeFragment.mContext!=null && MeFragment.mContext.isSearchBarList()){

            // Seeds the button label from the fragment's current country filter each time the menu
            // is rebuilt.
            if(mMyTabBar.getSelectedTab() == TAB_INDEX_RESULTS && mSectionsPagerAdapter.getResultsFragment()!=null)
                tempResultsCountry = mSectionsPagerAdapter.getResultsFragment().getFilterCountry();
            else if(mMyTabBar.getSelectedTab() == TAB_INDEX_ME && MeFragment.mContext!=null && MeFragment.mContext.isSearchBarList())
                tempResultsCountry = MeFragment.mContext.getFilterCountry();

            // The collapse flag lets the item expand into the search layout and collapse back to
            // an icon; collapsing clears the tab's filters below.
            MenuItem searchItem = menu.add(R.string.search).setIcon(R.drawable.ico_search).setActionView(R.layout.menu_result_search).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

            final Button btCountry = (Button)searchItem.getActionView().findViewById(R.id.btCountry);
            final SearchView searchView = (SearchView)searchItem.getActionView().findViewById(R.id.searchView);

            searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Collapsing clears the current tab fragment's filters and resets the button
                    // label to all countries.
                    if (mMyTabBar.getSelectedTab() == TAB_INDEX_RESULTS)
                        mSectionsPagerAdapter.getResultsFragment().clearFilters();
                    else if (mMyTabBar.getSelectedTab() == TAB_INDEX_ME)
                        mSectionsPagerAdapter.getMeFragment().clearFilters();

                    setButtonCountry(btCountry, null);
                    return true;
                }
            });

            // Hides the country button while the query field has focus and shows it again when
            // focus leaves.
            searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    int visibility = hasFocus ? View.GONE : View.VISIBLE;
                    btCountry.setVisibility(visibility);
                }
            });

            // An empty query becomes null, meaning no search. Submit passes intentional=true and
            // drops focus; each keystroke passes false.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){
                @Override
                public boolean onQueryTextSubmit(String queryText) {
                    if(queryText.equals("")) queryText = null;
                    if(mMyTabBar.getSelectedTab() == TAB_INDEX_RESULTS && mSectionsPagerAdapter.getResultsFragment()!=null)
                        mSectionsPagerAdapter.getResultsFragment().setSearchText(queryText, true);
                    else if(mMyTabBar.getSelectedTab() == TAB_INDEX_ME && mSectionsPagerAdapter.getMeFragment()!=null)
                        mSectionsPagerAdapter.getMeFragment().setSearchText(queryText, true);
                    searchView.clearFocus();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String queryText) {
                    if(queryText==null || queryText.equals("")) queryText = null;
                    if(mMyTabBar.getSelectedTab() == TAB_INDEX_RESULTS && mSectionsPagerAdapter.getResultsFragment()!=null)
                        mSectionsPagerAdapter.getResultsFragment().setSearchText(queryText, false);
                    else if(mMyTabBar.getSelectedTab() == TAB_INDEX_ME && mSectionsPagerAdapter.getMeFragment()!=null)
                        mSectionsPagerAdapter.getMeFragment().setSearchText(queryText, false);
                    // Returning false lets SearchView keep its default handling of the text
                    // change.
                    return false;
                }
            });

            setButtonCountry(btCountry, tempResultsCountry);

            // The list puts "all countries" at index 0, so the country at list index i sits at
            // i+1. If the pending country is third (indexOf 2), item 3 is preselected; a country
            // missing from the list gives indexOf -1 and preselects index 0.
            btCountry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // show country selector
                    ArrayList<Country> countries = null;
                    if(mMyTabBar.getSelectedTab() == TAB_INDEX_RESULTS && mSectionsPagerAdapter.getResultsFragment()!=null)
                        countries = mSectionsPagerAdapter.getResultsFragment().getCountries();
                    else if(mMyTabBar.getSelectedTab() == TAB_INDEX_ME && mSectionsPagerAdapter.getMeFragment()!=null)
                        countries = mSectionsPagerAdapter.getMeFragment().getCountries();

                    ArrayList<String> countryNames = new ArrayList<String>();
                    countryNames.add(mContext.getString(R.string.all_countries));
                    for (Country country : countries) countryNames.add(country.getName());
                    String[] countryNames_array = countryNames.toArray(new String[countryNames.size()]);

                    int tempResultsCountryIndex = 0;
                    if(tempResultsCountry!=null) tempResultsCountryIndex = countries.indexOf(tempResultsCountry)+1;
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    final ArrayList<Country> finalCountries = countries;
                    builder.setSingleChoiceItems(countryNames_array, tempResultsCountryIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int selectedIndex) {
                            // Picking a row only updates tempResultsCountry, with row 0 mapping to
                            // null; the filter is applied when OK is pressed.
                            tempResultsCountry = null;
                            if(selectedIndex>0) tempResultsCountry = finalCountries.get(selectedIndex-1);
                        }
                    });
                    // OK passes the pending country to the current tab's fragment and updates the
                    // button label.
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(mMyTabBar.getSelectedTab() == TAB_INDEX_RESULTS && mSectionsPagerAdapter.getResultsFragment()!=null)
                                mSectionsPagerAdapter.getResultsFragment().setFilterCountry(tempResultsCountry);
                            else if(mMyTabBar.getSelectedTab() == TAB_INDEX_ME && mSectionsPagerAdapter.getMeFragment()!=null)
                                mSectionsPagerAdapter.getMeFragment().setFilterCountry(tempResultsCountry);
                            setButtonCountry(btCountry, tempResultsCountry);
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.show();
                }
            });

        } else {
            int hintId = 0;
            boolean showSearch = false;

            switch (mMyTabBar.getSelectedTab()){
                case TAB_INDEX_EVENTS:
                    hintId = R.string.hint_search_events;
                    showSearch = true;
                    break;
                case TAB_INDEX_ATHLETES:
                    hintId = R.string.hint_search_athlete;
                    showSearch = true;
                    break;
                case TAB_INDEX_HORSES:
                    hintId = R.string.hint_search_horse;
                    showSearch = true;
                    break;
                case TAB_INDEX_ME:
                    // Me is searchable only when logged in, with an existing MeFragment whose
                    // canSearch is true; otherwise showSearch stays false and the menu stays
                    // empty.
                    if(!User.getInstance().isLogged() || MeFragment.mContext==null || !MeFragment.mContext.canSearch()) break;
                    hintId = R.string.hint_search_entries;
                    showSearch = true;
                    break;
            }


            if(showSearch){

                // The root menu resource supplies the item with id search and its SearchView
                // action view.
                getMenuInflater().inflate(R.menu.root, menu);
                final MenuItem searchItem = menu.findItem(R.id.search);
                final SearchView searchView = (SearchView) searchItem.getActionView();

                // colors
                int viewResId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
                View searchPlateView = searchView.findViewById(viewResId);
                if(searchPlateView!=null) {
                    searchPlateView.setBackgroundColor(getResources().getColor(R.color.purple_fei));

                    viewResId = searchPlateView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
                    TextView tvSearchText = (TextView) searchPlateView.findViewById(viewResId);
                    if(tvSearchText!=null) {
                        tvSearchText.setTextColor(Color.WHITE);
                        tvSearchText.setHintTextColor(Color.WHITE);
                    }
                }

                searchView.setQueryHint(getResources().getString(hintId));
                // Each keystroke goes to the current tab's fragment through
                // triggerSearchBarTextListener, with empty text sent as null; submit only drops
                // focus.
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Set before clearFocus, so the focus listener can tell that this focus
                        // loss came from a submit.
                        searchViewFocusCleared = true;
                        searchView.clearFocus();
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        triggerSearchBarTextListener(newText.equals("") ? null : newText);
                        return false;
                    }
                });

                searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Consumes the submit flag; no other focus change triggers any action.
                        if(searchViewFocusCleared){
                            searchViewFocusCleared = false;
                            return;
                        }
                    }
                });
            }
        }

        return true;
    }

    /**
     * Maps the selected tab to a fragment class and delivers the text to the first listener of
     * exactly that class (getClass ==, so subclasses do not match). If no fragment of that class
     * is registered yet, the text is dropped.
     */
    protected void triggerSearchBarTextListener(String text){
        Class fragmentClass = null;

        switch (mMyTabBar.getSelectedTab()){
            case TAB_INDEX_EVENTS:
                fragmentClass = EventsFragment.class;
                break;
            case TAB_INDEX_RESULTS:
                fragmentClass = ResultsFragment.class;
                break;
            case TAB_INDEX_ATHLETES:
                fragmentClass = AthletesFragment.class;
                break;
            case TAB_INDEX_HORSES:
                fragmentClass = HorsesFragment.class;
                break;
            case TAB_INDEX_ME:
                fragmentClass = MeFragment.class;
                break;
        }

        for(FilterListener filterListener : filterListeners){
            if(filterListener.getClass() == fragmentClass){
                filterListener.onSearchBarTextQueryChanged(text);
                break;
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle icon with the drawer's open or closed state after any state restore.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle takes the home icon tap to open or close the drawer; other items fall through
        // to the default handling.
        if(mDrawerToggle.onOptionsItemSelected(item)){
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(android.R.string.dialog_alert_title);
        alert.setMessage(R.string.confirm_finish_application);
        alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                moveTaskToBack(true);
                // The process is ended right after the task moves back, so static state such as
                // mContext and the singletons starts anew on the next launch.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            }
        });
        alert.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }

        });
        alert.show();
    }

    private void showLoginActivity(){
        // Set before login starts, so the onResume after a successful login switches to the Me
        // tab.
        wantsToShowTabMe = true;
        Intent intent = new Intent(RootActivity.mContext, LoginActivity.class);
        startActivity(intent);
    }

    /**
     * Pages come from lazy getters that cache fragments in the activity's fields, so getItem
     * returns the same instances after an adapter swap or a rebuild.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Skips a repeat of the last position; positions outside the five tabs return before being
         * recorded.
         */
        public void triggerSelectedItem(int position){
            if(position==lastTriggeredItem) return;
            switch (position){
                case TAB_INDEX_EVENTS:
                    getEventsFragment().onAppear();
                    break;
                case TAB_INDEX_RESULTS:
                    getResultsFragment().onAppear();
                    break;
                case TAB_INDEX_ATHLETES:
                    getAthletesFragment().onAppear();
                    break;
                case TAB_INDEX_HORSES:
                    getHorsesFragment().onAppear();
                    break;
                case TAB_INDEX_ME:
                    getMeFragment().onAppear();
                    break;
                default:
                    return;
            }
            lastTriggeredItem = position;
        }

        public EventsFragment getEventsFragment(){
            if(mEventsFragment==null){
                mEventsFragment = new EventsFragment();
                filterListeners.add(mEventsFragment);
            }
            return mEventsFragment;
        }

        public ResultsFragment getResultsFragment(){
            if(mResultsFragment==null){
                mResultsFragment = new ResultsFragment();
                filterListeners.add(mResultsFragment);
            }
            return mResultsFragment;
        }

        public AthletesFragment getAthletesFragment(){
            if(mAthletesFragment==null){
                mAthletesFragment = new AthletesFragment();
                filterListeners.add(mAthletesFragment);
            }
            return mAthletesFragment;
        }

        public HorsesFragment getHorsesFragment(){
            if(mHorsesFragment==null){
                mHorsesFragment = new HorsesFragment();
                filterListeners.add(mHorsesFragment);
            }
            return mHorsesFragment;
        }

        public MeFragment getMeFragment(){
            if(mMeFragment==null){
                mMeFragment = new MeFragment();
                // When the fragment reports its destruction through this callback, it is
                // unregistered and the field cleared, so the next getMeFragment call creates and
                // registers a fresh one.
                mMeFragment.setOnDestroyListener(new Runnable() {
                    @Override
                    public void run() {
                        filterListeners.remove(mMeFragment);
                        mMeFragment = null;
                    }
                });
                filterListeners.add(mMeFragment);
            }
            return mMeFragment;
        }

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position){
                case TAB_INDEX_EVENTS:
                    fragment = getEventsFragment();
                    break;
                case TAB_INDEX_RESULTS:
                    fragment = getResultsFragment();
                    break;
                case TAB_INDEX_ATHLETES:
                    fragment = getAthletesFragment();
                    break;
                case TAB_INDEX_HORSES:
                    fragment = getHorsesFragment();
                    break;
                case TAB_INDEX_ME:
                    fragment = getMeFragment();
                    break;
                default:
                    // Positions outside 0–4 get a blank Fragment that is not registered as a
                    // listener.
                    fragment = new Fragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // The Me page exists only while logged in; the pager reads this count again on each
            // notifyDataSetChanged, such as the one onStatusChanged triggers.
            if(!User.getInstance().isLogged()) return 4;
            return 5;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged drop all pages and call getItem
            // again, which returns the cached fragments.
            return POSITION_NONE;
        }
    }
    
    /**
     * A single page holding the cached HomeFragment, reused each time home is shown again.
     */
    public class HomeSectionsPagerAdapter extends FragmentStatePagerAdapter {

        public HomeSectionsPagerAdapter(FragmentManager fm){
            super(fm);
        }



        @Override
        public Fragment getItem(int position) {
            if(mHomeFragment==null) mHomeFragment = new HomeFragment();
            return mHomeFragment;
        }

        @Override
        public int getCount() {
            return 1;
        }
    }

    /**
     * Does nothing when already in the requested state, because the final else returns before the
     * flag and the menu are touched. Entering home hides the title, deselects all tabs, resets
     * lastTriggeredItem and drops the sections adapter; leaving home builds a new sections
     * adapter, while the fragments themselves persist.
     */
    private void showHome(boolean show){
        if(show && !isShowingHome){
            setPageTitle(null);
            mMyTabBar.deselectAllTabs();
            if(mHomeSectionsPagerAdapter==null) mHomeSectionsPagerAdapter = new HomeSectionsPagerAdapter(getSupportFragmentManager());
            mViewPager.setAdapter(mHomeSectionsPagerAdapter);
            lastTriggeredItem = -1;
            // mSectionsPagerAdapter stays null while home shows; onStatusChanged tests it before
            // touching the tabs.
            mSectionsPagerAdapter = null;
        }
        else if(!show && isShowingHome){
            if(mSectionsPagerAdapter==null) mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
            mViewPager.setAdapter(mSectionsPagerAdapter);
            mHomeSectionsPagerAdapter = null;
        }
        else return;
        isShowingHome = show;
        invalidateOptionsMenu();
    }

    /**
     * A null title hides the whole title strip instead of showing it empty.
     */
    private void setPageTitle(String title){
        if(title==null){
            llPageTitle.setVisibility(View.GONE);
            tvPageTitle.setText(null);
        }
        else{
            llPageTitle.setVisibility(View.VISIBLE);
            tvPageTitle.setText(title);
        }
    }

    private void setPageTitle(int titleId){
        setPageTitle(getString(titleId));
    }

    /**
     * Each tab fragment is added to filterListeners by the sections adapter's getters, so each one
     * must implement this.
     */
    public interface FilterListener {
        void onFilterDisciplinesChanged();
        void onSearchBarTextQueryChanged(String text);
    }

    /**
     * Matches what the search menu calls on the Results and Me fragments: countries for the
     * picker, the current and new country filter, a reset on collapse, and search text, whose flag
     * is true on submit and false on each keystroke.
     */
    public interface SearchBarListListener {
        ArrayList<Country> getCountries();
        Country getFilterCountry();
        void setFilterCountry(Country country);
        void clearFilters();
        void setSearchText(String text, boolean intentional);
    }
}
