/*
 * Robolectric tests that sign in against the test server, open the Me tab of RootActivity and
 * check which pages each role gets, along with the rows, searches, dialogs and screens of those
 * pages. openMe builds the activity, signs in, hides chosen invitations and taps Me; list then
 * waits for a page's fragment to be attached with an adapter, and rows turns every adapter
 * position into one " / "-joined string. A fresh database is set up before each test, and
 * singletons are reset after it. Tests that log in several times call finish and tearDown
 * themselves between runs. The last tests drive EntriesDatabase and the calendar store directly,
 * some of them offline, to check what is kept locally across logout and restart.
 */
package org.velvolor.sportapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.velvolor.sportapp.classes.AccessEntries;
import org.velvolor.sportapp.classes.EntriesDatabase;
import org.velvolor.sportapp.classes.EntryHorse;
import org.velvolor.sportapp.classes.Event;
import org.velvolor.sportapp.classes.Show;
import org.velvolor.sportapp.classes.SportApp;
import org.velvolor.sportapp.classes.User;
import org.velvolor.sportapp.classes.UserEntry;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

/** Me tab jobs and the local stores under them, against the test server. */
@RunWith(RobolectricTestRunner.class)
public class MeJobsTest {
    /**
     * Header row text of the Geneva show, shared by the entries, results and access-entries
     * assertions.
     */
    private static final String GENEVA = "Geneva (SUI) / December 10, 2026 - December 13, 2026";
    /**
     * Set by openMe or by the kept-session step; tapMe, page and search all read it, so one of
     * those must run first.
     */
    private RootActivity root;

    @Before
    public void freshDatabase() throws Exception {
        Screens.freshDatabase();
    }

    @After
    public void tearDown() throws Exception {
        // Clears the session, app state and entries store, so a later login in the same JVM starts
        // from nothing.
        Screens.resetSingletons(SportApp.class, User.class, EntriesDatabase.class);
    }

    /**
     * Requests the received invitations again, waits up to 10000 ms for the callback, then returns
     * the one whose person has this feiId; if none matches it throws AssertionError.
     */
    private static AccessEntries from(int feiId) throws Exception {
        // A one-element array lets the lambda set the flag, since a captured local must be
        // effectively final.
        boolean[] done = {false};
        User.getInstance().requestInvitationsReceived(s -> done[0] = true, false);
        Screens.idleUntil(() -> done[0], 10000);
        for (AccessEntries r : User.getInstance().getInvitationsReceived())
            if (r.getPerson().getFeiId() == feiId) return r;
        throw new AssertionError("no invitation from " + feiId);
    }

    /** Starts the app, logs in, hides the invitations received from these feiIds, taps the Me tab. */
    private View openMe(String user, String password, int... hidden) throws Exception {
        root = Robolectric.buildActivity(RootActivity.class).setup().get();
        Screens.signIn(user, password);
        // Hiding happens before the Me tab is tapped, so its pages are built with those
        // invitations already hidden.
        for (int feiId : hidden)
            User.getInstance().setAccessEntriesVisible(from(feiId), false);
        return tapMe();
    }

    private View tapMe() {
        ((ViewGroup) root.getActionBar().getCustomView()).getChildAt(4).findViewById(0x4).performClick();
        Screens.settle();
        // The decor view is returned so that callers search the whole window, action bar included.
        return root.getWindow().getDecorView();
    }

    private static List<String> pages(View decor) {
        List<String> out = new ArrayList<>();
        Spinner sp = (Spinner) decor.findViewById(R.id.spMe);
        // The null check makes an account without a pages spinner yield an empty list instead of
        // throwing.
        for (int i = 0; sp != null && i < sp.getAdapter().getCount(); i++)
            out.add((String) sp.getAdapter().getItem(i));
        return out;
    }

    private void page(int index) {
        ((Spinner) root.findViewById(R.id.spMe)).setSelection(index);
        Screens.settle();
    }

    /** The list of a Me page once it has an adapter. */
    private ListView list(Supplier<Fragment> page, int id) throws Exception {
        // mContext is static, so it can still point at a fragment of an activity finished earlier
        // in the same test; checking getActivity() == root rules that out before the adapter is
        // read.
        Screens.idleUntil(() -> page.get() != null && page.get().getActivity() == root && page.get().getView() != null
                && ((ListView) page.get().getView().findViewById(id)).getAdapter() != null, 10000);
        return (ListView) page.get().getView().findViewById(id);
    }

    /**
     * Collects the non-empty texts depth-first. A view that is not VISIBLE drops its whole
     * subtree, so INVISIBLE and GONE children add nothing.
     */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v == null || v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /**
     * Each position is inflated anew with getView(i, null, lv), so rows scrolled off screen count
     * as well. A row's texts are joined, for example "Cornet Blue / 104GE01 / CSI5* / Withdrawn".
     */
    static List<String> rows(ListView lv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            out.add(String.join(" / ", texts(lv.getAdapter().getView(i, null, lv))));
        return out;
    }

    private void search(String text) {
        ((SearchView) shadowOf(root).getOptionsMenu().findItem(R.id.search).getActionView()).setQuery(text, false);
    }

    /** Does the action, then waits for the list to get its new adapter. */
    private static void reload(ListView lv, Screens.Step action) throws Exception {
        // Compares adapter identity: the action must make the page set a new adapter object,
        // because updating the old one in place never ends the wait.
        Object before = lv.getAdapter();
        action.run();
        Screens.idleUntil(() -> lv.getAdapter() != before, 10000);
    }

    private static void pickYear(ListView lv, int year) throws Exception {
        // Settling first lays out child 0, the year selector row; its buttons are tagged with
        // boxed Integer years, which findViewWithTag matches with equals.
        Screens.settle();
        reload(lv, () -> lv.getChildAt(0).findViewWithTag(year).performClick());
    }


    private static void waitForSaves() throws Exception {
        // SERIAL_EXECUTOR runs its tasks one at a time in submission order, so once this task
        // counts down, every AsyncTask queued earlier (the background saves) has finished. The
        // wait is capped at 10 s, and the result of await is not checked.
        CountDownLatch saved = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(saved::countDown);
        saved.await(10, TimeUnit.SECONDS);
    }

    // The jobs, from the Me tab

    @Test
    public void pagesOfEachRole() throws Exception {
        // Each row holds the user, the password, the expected spinner pages and the pager index Me
        // opens on; for anna, index 1 is "My entries".
        String[][] roles = {{"anna", "athlete1", "[Entry viewer, My entries, My results]", "1"},
                {"official", "official1", "[My events, My history]", "0"},
                {"ocmember", "ocmember1", "[Entry viewer, My events, My history]", "1"},
                {"executive", "executive1", "[Forms, My reports]", "0"},
                {"viewer", "viewer1", "[Entry viewer]", "0"}};
        // @After runs only once per test, so each pass finishes the activity and calls tearDown
        // itself before the next login.
        for (String[] role : roles) {
            View decor = openMe(role[0], role[1]);
            assertEquals(role[0], role[2], pages(decor).toString());
            ViewPager pager = (ViewPager) decor.findViewById(R.id.vpMe);
            assertEquals(role[0], Integer.parseInt(role[3]), pager.getCurrentItem());
            // For one role only, the test checks that the spinner and the pager follow each other
            // both ways: spinner 2 moves the pager, and pager 0 moves the spinner back.
            if (role[0].equals("anna")) {
                page(2);
                assertEquals(2, pager.getCurrentItem());
                pager.setCurrentItem(0);
                Screens.settle();
                assertEquals(0, ((Spinner) decor.findViewById(R.id.spMe)).getSelectedItemPosition());
            }
            root.finish();
            tearDown();
        }
    }

    @Test
    public void myEntriesGroupedByShowAndDisciplineWithStatuses() throws Exception {
        // With both received invitations hidden, the list shows anna's own entries: show headers
        // plus horse rows, 14 in all.
        openMe("anna", "athlete1", 10002, 10004);
        List<String> rows = rows(list(() -> EntriesFragment.mContext, R.id.lvMyEntries));
        assertEquals(14, rows.size());
        assertEquals(GENEVA, rows.get(0));
        assertEquals("Cornet Blue / 104GE01 / CSI5* / Withdrawn", rows.get(1));
        assertEquals("Horse to be named / CSI5* / Pending substitution", rows.get(11));
        assertEquals("Aachen (GER) / June 25, 2027 - July 4, 2027", rows.get(12));
    }

    // On a phone, the longest status label fits its badge.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h731dp-xxhdpi")
    public void statusBadgeFitsItsLabel() throws Exception {
        openMe("anna", "athlete1", 10002, 10004);
        ListView lv = list(() -> EntriesFragment.mContext, R.id.lvMyEntries);
        // Row 11 carries "Pending substitution", the longest status label. Measuring it at the
        // list's exact width and laying it out gives the TextView a Layout whose height can be
        // compared with its inner area.
        View row = lv.getAdapter().getView(11, null, lv);
        row.measure(View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
        TextView status = (TextView) ((ViewGroup) row.findViewById(R.id.llStatus)).getChildAt(0);
        assertTrue(status.getLayout().getHeight() <= status.getHeight() - status.getTotalPaddingTop() - status.getTotalPaddingBottom());
    }

    @Test
    public void aDraftEntryShowsWithAnEmptyBadge() throws Exception {
        openMe("sofia", "athlete5");
        List<String> rows = rows(list(() -> EntriesFragment.mContext, R.id.lvMyEntries));
        // The draft row has no status text, and texts skips empty TextViews, so the row reads as
        // horse and event only.
        assertTrue(rows.toString(), rows.contains("Horse to be named / CDI-W"));
    }

    @Test
    public void searchMyEntries() throws Exception {
        openMe("anna", "athlete1", 10002, 10004);
        ListView lv = list(() -> EntriesFragment.mContext, R.id.lvMyEntries);
        // "doha" leaves the Doha header and its two entries, 3 rows.
        search("doha");
        assertEquals("Doha (QAT) / February 25, 2027 - February 28, 2027", rows(lv).get(0));
        assertEquals(3, lv.getAdapter().getCount());
    }

    @Test
    public void pullRefreshesMyEntries() throws Exception {
        openMe("anna", "athlete1", 10002, 10004);
        ListView lv = list(() -> EntriesFragment.mContext, R.id.lvMyEntries);
        PullToRefreshLayout ptrl = (PullToRefreshLayout) EntriesFragment.mContext.getView().findViewById(R.id.ptrl);
        // reload returns once the pull has set a new adapter; the count stays 14 and the refresh
        // indicator must be off again.
        reload(lv, () -> Screens.pull(ptrl, 100, 10));
        assertEquals(14, lv.getAdapter().getCount());
        assertFalse(ptrl.isRefreshing());
    }

    @Test
    public void peopleWhoseEntriesICanConsult() throws Exception {
        openMe("anna", "athlete1");
        ListView lv = list(() -> EntriesFragment.mContext, R.id.lvMyEntries);
        // With the invitations visible, the list holds persons instead: an entry count and a name
        // for each, own entries first.
        assertEquals("[1 / My entries, 2 / Martin Lucas / 10002 - FRA, 1 / Larsen Sven / 10004 - SWE]", rows(lv).toString());
    }

    @Test
    public void myEntriesFullScreen() throws Exception {
        openMe("anna", "athlete1");
        // Robolectric records the started intent but does not launch it, so the test builds
        // EntriesActivity from it.
        list(() -> EntriesFragment.mContext, R.id.lvMyEntries).performItemClick(null, 0, 0);
        Intent intent = shadowOf(root).getNextStartedActivity();
        assertEquals("MY_ENTRIES", intent.getStringExtra("ENTRIES"));
        EntriesActivity entries = Robolectric.buildActivity(EntriesActivity.class, intent).setup().get();
        assertEquals("Anna Berger", entries.getActionBar().getTitle());
        ListView full = (ListView) entries.findViewById(R.id.lvMyEntries);
        assertEquals(14, full.getAdapter().getCount());
        // A RoboMenu passed to onCreateOptionsMenu gives this activity's search view without a
        // real action bar.
        Menu menu = new RoboMenu(entries);
        entries.onCreateOptionsMenu(menu);
        ((SearchView) menu.findItem(R.id.search).getActionView()).setQuery("aachen", false);
        assertEquals("[Aachen (GER) / June 25, 2027 - July 4, 2027, Silver Moon / 105GE02 / CSIO5* / Rejected]", rows(full).toString());
    }

    @Test
    public void consultAnotherPersonsEntries() throws Exception {
        openMe("anna", "athlete1");
        // Position 1 is the first visible invitation. A pull must rebuild exactly the same six
        // rows.
        list(() -> EntriesFragment.mContext, R.id.lvMyEntries).performItemClick(null, 1, 0);
        Intent intent = shadowOf(root).getNextStartedActivity();
        assertEquals("ACCESS_ENTRIES", intent.getStringExtra("ENTRIES"));
        EntriesActivity entries = Robolectric.buildActivity(EntriesActivity.class, intent).setup().get();
        assertEquals("Lucas Martin", entries.getActionBar().getTitle());
        ListView full = (ListView) entries.findViewById(R.id.lvMyEntries);
        List<String> rows = rows(full);
        assertEquals(GENEVA, rows.get(0));
        assertEquals(6, rows.size());
        reload(full, () -> Screens.pull(entries.findViewById(R.id.ptrl), 100, 10));
        assertEquals(rows, rows(full));
    }

    @Test
    public void myResultsByYear() throws Exception {
        openMe("anna", "athlete1");
        page(2);
        // On My results, row 0 is the year selector, whose texts end with the two years, and row 1
        // the first show header.
        ListView lv = list(() -> AthleteResultsFragment.mContext, R.id.listView);
        List<String> rows = rows(lv);
        assertTrue(rows.get(0).endsWith("2025 / 2026"));
        assertEquals(GENEVA, rows.get(1));
        assertEquals("2 / CORNET BLUE / December 13, 2026  - 238.2.2 / CSI5* / 1.60", rows.get(2));
        // Picking 2025 swaps in a new adapter that holds that year's shows.
        pickYear(lv, 2025);
        assertTrue(rows(lv).contains("Aachen (GER) / June 27, 2025 - July 6, 2025"));
    }

    @Test
    public void searchMyResults() throws Exception {
        openMe("anna", "athlete1");
        page(2);
        ListView lv = list(() -> AthleteResultsFragment.mContext, R.id.listView);
        // "SUI" keeps the year row plus two Swiss shows with one result each: 5 rows, Geneva at 1
        // and Basel at 3.
        search("SUI");
        List<String> rows = rows(lv);
        assertEquals(5, rows.size());
        assertEquals(GENEVA, rows.get(1));
        assertEquals("Basel (SUI) / January 8, 2026 - January 11, 2026", rows.get(3));
    }

    @Test
    public void myUpcomingAssignments() throws Exception {
        openMe("official", "official1");
        ListView lv = list(() -> MyEventsFragment.mContext, R.id.listView);
        List<String> rows = rows(lv);
        // Row 0 is a show header that merges the official's roles there; row 2 is an event row,
        // which opens OfficialEntriesActivity and stores its event in SportApp.
        assertEquals("December 26, 2026 / December 30, 2026 / Mechelen (BEL) / Judge, Technical Delegate", rows.get(0));
        assertEquals(7, rows.size());
        lv.performItemClick(null, 2, 0);
        assertEquals(OfficialEntriesActivity.class.getName(), shadowOf(root).getNextStartedActivity().getComponent().getClassName());
        assertEquals("CAI-W", SportApp.getInstance().officialShowEntriesSelectedEvent.getTypeCode());
    }

    @Test
    public void searchMyAssignments() throws Exception {
        openMe("official", "official1");
        ListView lv = list(() -> MyEventsFragment.mContext, R.id.listView);
        search("cai");
        // Searching "cai" trims the header's roles to the one held at the CAI-W event and keeps
        // only that event's row.
        assertEquals("[December 26, 2026 / December 30, 2026 / Mechelen (BEL) / Technical Delegate, CAI-W / "
                + "December 26, 2026 - December 30, 2026]", rows(lv).toString());
    }

    @Test
    public void myPastAssignmentsByYear() throws Exception {
        openMe("official", "official1");
        // For an official, page 1 is My history; its row 0 is the year selector, so the first show
        // is row 1.
        page(1);
        ListView lv = list(() -> MyHistoryFragment.mContext, R.id.listView);
        assertEquals("December 10, 2026 / December 13, 2026 / Geneva (SUI) / Judge", rows(lv).get(1));
        pickYear(lv, 2025);
        assertEquals("June 27, 2025 / July 6, 2025 / Aachen (GER) / Ground Jury President", rows(lv).get(1));
        lv.performItemClick(null, 2, 0);
        assertEquals("[Show entries, Show results]", java.util.Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
    }

    @Test
    public void resultsOfAPastAssignmentsEvent() throws Exception {
        openMe("official", "official1");
        page(1);
        // Row 3 opens the two-choice dialog, and item 1, "Show results", starts the results screen
        // for that event.
        list(() -> MyHistoryFragment.mContext, R.id.listView).performItemClick(null, 3, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(ResultsEventActivity.class.getName(), shadowOf(root).getNextStartedActivity().getComponent().getClassName());
        assertEquals("CDI-W", SportApp.getInstance().resultsSelectedEvent.getTypeCode());
    }

    // Rules, branches and error paths

    @Test
    public void withoutOwnPagesMeDependsOnRolesAndVisibleInvitations() throws Exception {
        // Even with invitations 10001 and 10010 hidden, the viewer keeps the Entry viewer page;
        // the fan gets no pager, only a message.
        View decor = openMe("viewer", "viewer1", 10001, 10010);
        assertEquals("[Entry viewer]", pages(decor).toString());
        root.finish();
        tearDown();
        View fan = openMe("fan", "fan123");
        // The message is polled for, because it appears only after the account's data comes back.
        Screens.idleUntil(() -> texts(fan).contains("There is nothing to display for your account."), 10000);
        assertNull(fan.findViewById(R.id.vpMe));
    }

    @Test
    public void aLogoutOnAnotherTabTakesThePagesSpinnerWithIt() throws Exception {
        View decor = openMe("anna", "athlete1");
        // The pager's parent is kept before switching tabs, so that after logout the test can
        // check the old container no longer holds the spinner.
        ViewGroup layout = (ViewGroup) decor.findViewById(R.id.vpMe).getParent();
        ((ViewGroup) root.getActionBar().getCustomView()).getChildAt(2).findViewById(0x4).performClick();
        User.getInstance().logout();
        Screens.settle();
        assertNull(layout.findViewById(R.id.spMe));
    }

    @Test
    public void entriesSearchTakesANocExactlyElseVenueOrHorse() throws Exception {
        openMe("anna", "athlete1", 10002, 10004);
        ListView lv = list(() -> EntriesFragment.mContext, R.id.lvMyEntries);
        View page = EntriesFragment.mContext.getView();
        // A NOC query matches exactly: "GER" gives the Aachen header and one entry. Other text
        // matches venue or horse by substring: "gen" finds Geneva and "moon" finds 8 rows; "xyz"
        // empties the list and shows the message; "" brings all 14 back.
        search("GER");
        assertEquals(2, lv.getAdapter().getCount());
        search("gen");
        assertEquals(GENEVA, rows(lv).get(0));
        assertEquals(3, lv.getAdapter().getCount());
        search("moon");
        assertEquals(8, lv.getAdapter().getCount());
        search("xyz");
        assertEquals(0, lv.getAdapter().getCount());
        assertEquals("[No entries.]", texts(page.findViewById(R.id.tvNoResult)).toString());
        search("");
        assertEquals(14, lv.getAdapter().getCount());
    }

    @Test
    public void personsListIsNotSearchedAndAPersonWithoutEntriesOpensNothing() throws Exception {
        openMe("anna", "athlete1");
        ListView lv = list(() -> EntriesFragment.mContext, R.id.lvMyEntries);
        // The persons list has no search item, and calling the fragment's query method directly
        // still leaves all 3 rows.
        assertNull(shadowOf(root).getOptionsMenu().findItem(R.id.search));
        EntriesFragment.mContext.onSearchBarTextQueryChanged("doha");
        assertEquals(3, lv.getAdapter().getCount());
        // Emptying the entries of invitation 10004 makes its row show 0 with the arrow hidden, and
        // a click on it starts nothing.
        from(10004).getEntries().clear();
        View sven = lv.getAdapter().getView(2, null, lv);
        assertEquals("0", ((TextView) sven.findViewById(R.id.tvEntries)).getText().toString());
        assertEquals(View.INVISIBLE, sven.findViewById(R.id.ivArrow).getVisibility());
        lv.performItemClick(null, 2, 0);
        assertNull(shadowOf(root).getNextStartedActivity());
    }

    @Test
    public void failedRefreshKeepsTheListAndStopsTheSpinner() throws Exception {
        openMe("anna", "athlete1", 10002, 10004);
        ListView lv = list(() -> EntriesFragment.mContext, R.id.lvMyEntries);
        Screens.quiet(); // the page's first appearance and its resume may each still have an answer on its way
        Object before = lv.getAdapter();
        PullToRefreshLayout ptrl = (PullToRefreshLayout) EntriesFragment.mContext.getView().findViewById(R.id.ptrl);
        // The pull runs offline, so the indicator must first turn on and then off, while the
        // adapter stays the very same object with 14 rows.
        Screens.offline(() -> Screens.pull(ptrl, 100, 10));
        assertTrue(ptrl.isRefreshing());
        Screens.idleUntil(() -> !ptrl.isRefreshing(), 10000);
        assertSame(before, lv.getAdapter());
        assertEquals(14, lv.getAdapter().getCount());
    }

    @Test
    public void entriesScreenWithoutAKnownSubjectCloses() {
        // An unknown ENTRIES value closes the screen, and so does ACCESS_ENTRIES when no person to
        // consult is set in SportApp.
        Intent intent = new Intent().putExtra("ENTRIES", "OTHER");
        assertTrue(Robolectric.buildActivity(EntriesActivity.class, intent).setup().get().isFinishing());
        SportApp.getInstance().consultAccessEntries = null;
        intent.putExtra("ENTRIES", "ACCESS_ENTRIES");
        assertTrue(Robolectric.buildActivity(EntriesActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void resultsTellAnEmptyYearFromAnEmptySearch() throws Exception {
        openMe("anna", "athlete1");
        page(2);
        ListView lv = list(() -> AthleteResultsFragment.mContext, R.id.listView);
        View noResult = AthleteResultsFragment.mContext.getView().findViewById(R.id.tvNoResult);
        // Each filtered row after the year row is either a Silver Moon result or a show header
        // whose dates contain ", 2026 - ".
        search("moon");
        for (String row : rows(lv).subList(1, lv.getAdapter().getCount()))
            assertTrue(row, row.contains("SILVER MOON") || row.contains(", 2026 - "));
        search("xyz");
        assertEquals("[No results for your search.]", texts(noResult).toString());
        root.finish();
        // Only User is reset before sofia's login, so SportApp state carries over into the second
        // session.
        Screens.resetSingletons(User.class);
        // Sofia (dressage) rode no show of 2013.
        openMe("sofia", "athlete5");
        page(2);
        ListView sofias = list(() -> AthleteResultsFragment.mContext, R.id.listView);
        pickYear(sofias, 2013);
        assertEquals("[No results for this year.]", texts(AthleteResultsFragment.mContext.getView().findViewById(R.id.tvNoResult)).toString());
    }

    @Test
    public void assignmentsSearchAndHistoryRowsThatOpenNothing() throws Exception {
        openMe("official", "official1");
        ListView events = list(() -> MyEventsFragment.mContext, R.id.listView);
        search("NED");
        assertEquals("January 21, 2027 / January 24, 2027 / Amsterdam (NED) / Ground Jury President", rows(events).get(0));
        assertEquals(2, events.getAdapter().getCount());
        search("zzz");
        assertEquals("[No results for your search.]", texts(MyEventsFragment.mContext.getView().findViewById(R.id.tvNoResult)).toString());
        page(1);
        ListView lv = list(() -> MyHistoryFragment.mContext, R.id.listView);
        // Rows 0 and 1 must not leave a dialog showing, unlike the event rows below them.
        lv.performItemClick(null, 0, 0);
        lv.performItemClick(null, 1, 0);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        pickYear(lv, 2011);
        assertEquals("[No assignment for this year.]", texts(MyHistoryFragment.mContext.getView().findViewById(R.id.tvNoResult)).toString());
    }

    @Test
    public void calendarOfflineFromTheStoreThatMyEntriesLeaveAlone() throws Exception {
        // The calendar is fetched online first and its store save is awaited, giving the baseline
        // the offline fetch must match.
        List<String> online = calendar();
        waitForSaves();
        Screens.signIn("anna", "athlete1");
        User.getInstance().requestMyEntries(null, true);
        Screens.idleUntil(() -> !User.getInstance().getEntries().isEmpty(), 10000);
        waitForSaves();
        List<String> stored = new ArrayList<>();
        for (UserEntry entry : EntriesDatabase.getInstance().getMyEntries())
            for (EntryHorse h : entry.getEntryHorses())
                stored.add(h.getFirstHorse().isSlot ? "slot" : h.getFirstHorse().getName());
        // Stored horse names, with "slot" for each placeholder horse, show that my entries and
        // their horses were written to the store.
        assertEquals("[Cornet Blue, Silver Moon, Cornet Blue, Silver Moon, Cornet Blue, Silver Moon, Cornet Blue, slot, Silver Moon]",
                stored.toString());
        User.getInstance().logout();
        // Logout must empty the my-entries store; resetting SportApp then drops the in-memory
        // calendar, so the offline fetch can only read the stored one.
        assertTrue(EntriesDatabase.getInstance().getMyEntries().isEmpty());
        Screens.resetSingletons(SportApp.class);
        List<List<String>> offline = new ArrayList<>();
        // The offline step is a lambda, so its result goes into a list instead of a local
        // variable.
        Screens.offline(() -> offline.add(calendar()));
        assertEquals(online, offline.get(0));
    }

    @Test
    public void keptSessionShowsMyEntriesOfflineUnderTheirOwnShows() throws Exception {
        // The third argument keeps the session. Hiding both invitations makes the Me list show own
        // entries, as in the grouped-entries test.
        Screens.signIn("anna", "athlete1", true);
        for (int feiId : new int[]{10002, 10004})
            User.getInstance().setAccessEntriesVisible(from(feiId), false);
        List<List<String>> seen = new ArrayList<>();
        // Each run builds the activity, records the Me rows, waits for saves, then finishes and
        // resets SportApp and User. The second run, offline, must rebuild the same 14 rows from
        // the store alone.
        Screens.Step start = () -> {
            root = Robolectric.buildActivity(RootActivity.class).setup().get();
            tapMe();
            seen.add(rows(list(() -> EntriesFragment.mContext, R.id.lvMyEntries)));
            waitForSaves();
            root.finish();
            Screens.resetSingletons(SportApp.class, User.class);
        };
        start.run();
        Screens.offline(start);
        assertEquals(14, seen.get(1).size());
        assertEquals(seen.get(0), seen.get(1));
    }

    // After an update, the store of the first version gets the column of the show's uid.
    @Test
    public void firstVersionStoreIsUpgraded() {
        // Writes a version-1 "entries" database whose show table has no showUid column;
        // EntriesDatabase then opens it at its own version.
        SQLiteDatabase old = RuntimeEnvironment.getApplication().openOrCreateDatabase("entries", 0, null);
        old.execSQL("CREATE TABLE show (id integer primary key autoincrement, venue text, noc text, startDate text, endDate text, discipline integer)");
        old.setVersion(1);
        old.close();
        // The query throws if the upgrade did not add showUid, which fails the test.
        EntriesDatabase.getInstance().getReadableDatabase().rawQuery("SELECT showUid FROM show", null).close();
    }

    // A clear on the main thread leaves open the connection that a background save is using.
    @Test
    public void aClearKeepsTheSharedConnectionOpen() {
        // The writable handle is taken first, and that same object must still be open after the
        // clear.
        SQLiteDatabase db = EntriesDatabase.getInstance().getWritableDatabase();
        EntriesDatabase.getInstance().clearMyEntries();
        assertTrue(db.isOpen());
    }

    /**
     * Flattens each show into venue, NOC, formatted end date and, for each event, type code /
     * competition count / draft-schedule flag. More than 10 shows are required so that two empty
     * results cannot compare equal.
     */
    private static List<String> calendar() throws Exception {
        List<String> out = new ArrayList<>();
        boolean[] done = {false};
        SportApp.getInstance().downloadCalendar(null, (shows, success) -> {
            for (Show show : shows) {
                String s = show.getVenue() + " " + show.getNOC() + " " + SportApp.formatDate(show.getEndDate());
                for (Event e : show.getEvents())
                    s += " " + e.getTypeCode() + "/" + e.getCompetitions().size() + "/" + e.hasDraftSchedule();
                out.add(s);
            }
            done[0] = true;
        }, null);
        Screens.idleUntil(() -> done[0], 10000);
        assertTrue(out.size() > 10);
        return out;
    }

    @Test
    public void hiddenInvitationStaysHiddenInALaterSession() throws Exception {
        // Pass one expects the invitation visible and hides it, leaving 1 visible; pass two, in a
        // new session, expects it still hidden and shows it again, giving 2. The final login
        // checks that visibility stays restored.
        for (boolean visible : new boolean[]{false, true}) {
            Screens.signIn("anna", "athlete1");
            assertEquals(!visible, from(10004).isVisible());
            User.getInstance().setAccessEntriesVisible(from(10004), visible);
            assertEquals(visible ? 2 : 1, User.getInstance().getInvitationsReceivedVisibles().size());
            Screens.resetSingletons(User.class);
        }
        Screens.signIn("anna", "athlete1");
        assertTrue(from(10004).isVisible());
    }
}
