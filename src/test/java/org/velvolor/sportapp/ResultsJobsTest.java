/*
 * Robolectric tests that drive the Results screens the way a user does. They open the Results tab
 * from the root activity and wait for its adapter to finish a page, then scroll, tap years,
 * search, filter by country, pull to refresh and follow rows into the show, event and ranking
 * activities. Every helper that reads the list relies on the root and list fields, and only
 * openResults sets them, so openResults (directly or through openRanking) must run first in each
 * test. Each test starts from Screens.freshDatabase and ends by resetting the SportApp and User
 * singletons, so profile choices made in one test are not seen by the next.
 */
package org.velvolor.sportapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.velvolor.sportapp.classes.SportApp;
import org.velvolor.sportapp.classes.User;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ResultsJobsTest {
    /**
     * Set by openResults; next() reads the show activity's start intent from it.
     */
    private RootActivity root;
    /**
     * Looked up again on every openResults, because each call builds a new activity and fragment.
     */
    private ListView list;

    @Before
    public void freshDatabase() throws Exception {
        Screens.freshDatabase();
    }

    @After
    public void tearDown() throws Exception {
        // Tests that tap into a ranking store the chosen athlete or horse on SportApp, so the
        // singletons are cleared after each test.
        Screens.resetSingletons(SportApp.class, User.class);
    }

    /** The Results tab as the user opens it, its first page loaded. */
    private void openResults() throws Exception {
        // setup() runs the activity through create, start and resume, so its action bar and custom
        // view exist before the tab is tapped.
        root = Robolectric.buildActivity(RootActivity.class).setup().get();
        ((ViewGroup) root.getActionBar().getCustomView()).getChildAt(1).findViewById(0x4).performClick();
        // The fragment is only reachable through the static ResultsFragment.mContext, and its list
        // can be read only once its view exists, so both are awaited, with a limit of 10000.
        Screens.idleUntil(() -> ResultsFragment.mContext != null && ResultsFragment.mContext.getView() != null, 10000);
        list = (ListView) ResultsFragment.mContext.getView().findViewById(R.id.listView);
        waitLoaded();
    }

    private void waitLoaded() throws Exception {
        // Loaded means the adapter has stopped downloading and either holds more than one row or
        // the list is not visible, which lets the wait also end on an empty search. A count of 1
        // is what the list holds while a refresh is still running, so it does not count as loaded.
        Screens.idleUntil(() -> !adapter().isDownloading() && (list.getCount() > 1 || list.getVisibility() != View.VISIBLE), 10000);
        // Settling lets layout place the new rows before tests read the visible children.
        Screens.settle();
    }

    private ResultsFragment.ResultsAdapter adapter() {
        return (ResultsFragment.ResultsAdapter) list.getAdapter();
    }

    /** Becomes true once the list shows its loading row (a page was asked for). */
    private AtomicBoolean loadingShown() {
        // Registered only after the current page has loaded, so only later page requests can set
        // the flag.
        final AtomicBoolean shown = new AtomicBoolean();
        adapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // compareAndSet from false latches the flag: once any change arrives while
                // downloading it stays true, and later changes cannot clear it.
                shown.compareAndSet(false, adapter().isDownloading());
            }
        });
        return shown;
    }

    private List<String> venues() {
        return AppRun.texts(list, R.id.tvVenue);
    }

    /** Scrolls down a few pixels at a time, as a finger does, until the last row shows. */
    private void scrollToEnd() {
        scrollToEnd(() -> false);
    }

    /** As scrollToEnd, but stops as soon as stop is true. */
    private void scrollToEnd(BooleanSupplier stop) {
        // The loop re-reads the count each step, so a loading row appended mid-scroll extends the
        // target. The stop supplier is checked before every step.
        while (!stop.getAsBoolean() && list.getLastVisiblePosition() < list.getCount() - 1) {
            // Moving an eighth of the height per step (100 px for an 800 px list) passes rows one
            // by one, so the 5-rows-before-the-end request fires as it would under a finger.
            list.scrollListBy(list.getHeight() / 8);
            Screens.settle();
        }
    }

    /** Taps the year label of the Results list's first row. */
    private void touchYear(int year) {
        // Year cells are tagged with the year as an Integer. Child 0 is the first visible row, so
        // this finds the year row only while the list is at its top, as it is right after a load.
        list.getChildAt(0).findViewWithTag(year).performClick();
    }

    /** Taps the search action of the Results tab: its action view opens. */
    private View searchAction() {
        // The search action is the first item of the root activity's options menu.
        MenuItem item = shadowOf(root).getOptionsMenu().getItem(0);
        item.expandActionView();
        return item.getActionView();
    }

    private void submitSearch(String text) throws Exception {
        ((SearchView) searchAction().findViewById(R.id.searchView)).setQuery(text, true);
        waitLoaded();
    }

    /** Taps the row of lv whose view with that id shows text. */
    private static void tap(ListView lv, int id, String text) {
        // Only the attached child views are searched, so the row must be on screen.
        for (int i = 0; i < lv.getChildCount(); i++) {
            TextView tv = (TextView) lv.getChildAt(i).findViewById(id);
            if (tv != null && tv.isShown() && text.equals(tv.getText().toString())) {
                // A child index becomes an adapter position by adding the first visible position:
                // with position 12 at the top, child 3 is position 15. The same value is passed as
                // the row id.
                int pos = lv.getFirstVisiblePosition() + i;
                lv.performItemClick(lv.getChildAt(i), pos, pos);
                return;
            }
        }
        throw new AssertionError(text + " not shown");
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // The intent is consumed here, and the new activity is built from it so that its extras
        // reach the screen under test.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Results of the year → show → event → competition, each tapped as the user does. */
    private ResultsCompetitionsActivity openRanking(int year, String venue, String event, String competition) throws Exception {
        openResults();
        // 2026 is the year selected when the tab opens, as yearRowScrollsAndOnlyATapChoosesAYear
        // checks, so only other years are tapped.
        if (year != 2026) {
            touchYear(year);
            waitLoaded();
        }
        // Searches by the venue's first word: "Stockholm (SWE)" gives "Stockholm". The venue must
        // contain a space, or substring gets -1.
        submitSearch(venue.substring(0, venue.indexOf(' ')));
        tap(list, R.id.tvVenue, venue);
        ResultsShowActivity show = next(root, ResultsShowActivity.class);
        tap(show.getListView(), R.id.tvEvent, event);
        ResultsEventActivity events = next(show, ResultsEventActivity.class);
        tap(events.getListView(), R.id.tvCompetition, competition);
        ResultsCompetitionsActivity ranking = next(events, ResultsCompetitionsActivity.class);
        // The ranking adapter downloads on its own after the activity starts, so the rows are read
        // only once that download ends.
        Screens.idleUntil(() -> !((ResultsCompetitionsActivity.ResultsCompetitionAdapter) ranking.getListAdapter()).isDownloading(), 10000);
        Screens.settle();
        return ranking;
    }

    private static List<String> athletes(ResultsCompetitionsActivity ranking) {
        // Settling first lets a filter changed by setQuery reach the visible rows.
        Screens.settle();
        return AppRun.texts(ranking.getListView(), R.id.tvAthlete);
    }

    private static List<CharSequence> choices(AlertDialog dialog) {
        ListAdapter a = dialog.getListView().getAdapter();
        CharSequence[] out = new CharSequence[a.getCount()];
        // The choices are read from the dialog list's adapter rather than its views, so rows that
        // are not laid out are included too.
        for (int i = 0; i < out.length; i++) out[i] = (CharSequence) a.getItem(i);
        return Arrays.asList(out);
    }

    // The paging rule: 50 a page, the next one asked 5 rows before the end, none after a short page.
    @Test
    public void browsesThisYearsShowsPagedBy50AsTheListScrolls() throws Exception {
        openResults();
        // 51 rows: the year row plus a first page of 50 shows.
        assertEquals(51, list.getCount());
        assertEquals(Arrays.asList("Geneva (SUI)", "Stockholm (SWE)", "Vilamoura (POR)"), venues().subList(0, 3));
        assertEquals(Arrays.asList("2/2", "3/3", "0/2"), AppRun.texts(list, R.id.tvNb).subList(0, 3));
        assertEquals("10/12", AppRun.texts(list, R.id.tvStartDate).get(0));
        scrollToEnd();
        waitLoaded();
        // 66 rows: the year row, 50 shows and a second page of 15. Since 15 is under 50, no
        // further page is asked for.
        assertEquals(66, list.getCount());
        AtomicBoolean asked = loadingShown();
        // Scrolling back up and then down again crosses the end threshold a second time, and the
        // adapter must still ask nothing.
        list.scrollListBy(-list.getHeight());
        scrollToEnd();
        assertFalse(asked.get());
    }

    @Test
    public void aFailedPageOnlyDropsTheLoadingRowAndTheNextScrollRetriesIt() throws Exception {
        openResults();
        AtomicBoolean asked = loadingShown();
        // A page that fails at once may land before the next step, and the list (not in touch
        // mode here) then goes back to its top; so the scroll stops once the page is asked for.
        Screens.offline(() -> {
            // Stopping as soon as the page is asked for keeps the scroll from running on after the
            // list has jumped back to its top.
            scrollToEnd(asked::get);
            waitLoaded();
            assertTrue(asked.get());
        });
        // After the failed page, the count is back to 51: the loading row is gone and no rows were
        // added.
        assertEquals(51, list.getCount());
        list.scrollListBy(-list.getHeight());
        // Crossing the threshold again asks for the same page once more, and this time it arrives.
        scrollToEnd();
        waitLoaded();
        assertEquals(66, list.getCount());
    }

    @Test
    public void aFailedRefreshStopsTheSpinnerAndSaysSo() throws Exception {
        openResults();
        PullToRefreshLayout ptr = (PullToRefreshLayout) ResultsFragment.mContext.getView().findViewById(R.id.ptrl);
        Screens.offline(() -> {
            // The pull starts at (50, 100) inside the refresh layout.
            Screens.pull(ptr, 50, 100);
            Screens.idleUntil(() -> !ptr.isRefreshing(), 10000);
        });
        TextView none = (TextView) ResultsFragment.mContext.getView().findViewById(R.id.tvNoResult);
        assertTrue(none.isShown());
        // The failure message appears in the same view that reports an empty search.
        assertEquals(root.getString(R.string.error_generic), none.getText().toString());
    }

    // A results screen the system brings back without the list that chose its show closes.
    @Test
    public void showScreenRestoredWithoutItsListCloses() {
        // Clearing the static fragment reference reproduces a show screen the system recreates
        // with no results list alive. Create alone must then finish it.
        ResultsFragment.mContext = null;
        assertTrue(Robolectric.buildActivity(ResultsShowActivity.class).create().get().isFinishing());
    }

    @Test
    public void switchesTheYearButNotToTheOneShown() throws Exception {
        openResults();
        touchYear(2025);
        waitLoaded();
        assertEquals(Arrays.asList("Aachen (GER)", "Badminton (GBR)", "Abu Dhabi (UAE)"), venues());
        AtomicBoolean asked = loadingShown();
        // Tapping the year already shown must not mark the adapter as downloading.
        touchYear(2025);
        Screens.settle();
        assertFalse(asked.get());
        touchYear(2014);
        waitLoaded();
        assertEquals(Arrays.asList("Vilamoura (POR)", "Wellington (USA)", "Cremona (ITA)"), venues());
    }

    // On a phone, each year reads whole, the row scrolls with the chosen year in view, and a
    // pull that starts on a year refreshes the list without choosing that year.
    @Test
    public void yearRowScrollsAndOnlyATapChoosesAYear() throws Exception {
        openResults();
        ViewGroup years = (ViewGroup) list.getChildAt(0);
        // Each label's laid-out width is compared with its unconstrained measured width for every
        // year from 2011 to 2026, so a cut-off label fails. The width is read before measure()
        // because measuring changes only the measured width.
        for (int year = 2011; year <= 2026; year++) {
            View label = ((ViewGroup) years.findViewWithTag(year)).getChildAt(0);
            int width = label.getWidth();
            label.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            assertEquals(label.getMeasuredWidth(), width);
        }
        View selected = years.findViewWithTag(2026);
        Rect shown = new Rect();
        assertTrue(selected.getGlobalVisibleRect(shown));
        // A visible rect as wide as the view means the selected year is fully on screen
        // horizontally.
        assertEquals(selected.getWidth(), shown.width());
        View ptr = ResultsFragment.mContext.getView().findViewById(R.id.ptrl);
        int[] cell = new int[2], at = new int[2];
        years.findViewWithTag(2025).getLocationInWindow(cell);
        ptr.getLocationInWindow(at);
        // Window coordinates are turned into coordinates within the refresh layout: a cell at x
        // 300 in a layout at x 0 gives a pull starting at x 305, 5 px inside the 2025 cell.
        Screens.pull(ptr, cell[0] - at[0] + 5, cell[1] - at[1] + 5);
        waitLoaded();
        // Geneva still first shows that 2026 stayed selected; choosing 2025 would put Aachen
        // first.
        assertEquals("Geneva (SUI)", venues().get(0));
    }

    // Only a submitted text reloads, from offset 0; collapsing the search drops it.
    @Test
    public void searchesShowsOnTheServerWhenSubmitted() throws Exception {
        openResults();
        scrollToEnd();
        waitLoaded();
        SearchView search = (SearchView) searchAction().findViewById(R.id.searchView);
        AtomicBoolean asked = loadingShown();
        // Without submitting, typing changes nothing: no page is asked for and all 66 rows stay.
        search.setQuery("gen", false);
        Screens.settle();
        assertFalse(asked.get());
        assertEquals(66, list.getCount());
        search.setQuery("geneva", true);
        waitLoaded();
        assertEquals(Arrays.asList("Geneva (SUI)"), venues());
        search.setQuery("nowhere", true);
        waitLoaded();
        TextView none = (TextView) ResultsFragment.mContext.getView().findViewById(R.id.tvNoResult);
        assertTrue(none.isShown());
        assertEquals(root.getString(R.string.no_results_crit), none.getText().toString());
        // Collapsing the action view drops the query, and the list reloads its first page: 51
        // rows.
        shadowOf(root).getOptionsMenu().getItem(0).collapseActionView();
        waitLoaded();
        assertEquals(51, list.getCount());
    }

    // OK applies the chosen country (the list reloads), Cancel keeps the one applied.
    @Test
    public void filtersShowsByCountry() throws Exception {
        openResults();
        Button country = (Button) searchAction().findViewById(R.id.btCountry);
        country.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        List<CharSequence> names = choices(dialog);
        assertEquals(root.getString(R.string.all_countries), names.get(0));
        // Position 0, all countries, is checked when nothing has been applied yet.
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        int swiss = names.indexOf("Switzerland");
        // A null view is enough, because the click only moves the single-choice selection.
        dialog.getListView().performItemClick(null, swiss, swiss);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitLoaded();
        assertEquals(Arrays.asList("Geneva (SUI)", "Basel (SUI)"), venues());
        assertEquals("Switzerland", country.getText().toString());

        country.performClick();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The dialog opens again with the applied country checked. All countries is then picked
        // but cancelled, so the filter and the button text stay.
        assertEquals(swiss, dialog.getListView().getCheckedItemPosition());
        dialog.getListView().performItemClick(null, 0, 0);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Screens.settle();
        assertEquals(Arrays.asList("Geneva (SUI)", "Basel (SUI)"), venues());
        assertEquals("Switzerland", country.getText().toString());
    }

    @Test
    public void pullingTheListDownReloadsItFromTheTop() throws Exception {
        openResults();
        scrollToEnd();
        waitLoaded();
        // The list is returned to its top before pulling.
        list.setSelection(0);
        Screens.settle();
        PullToRefreshLayout ptr = (PullToRefreshLayout) ResultsFragment.mContext.getView().findViewById(R.id.ptrl);
        Screens.pull(ptr, 50, 100);
        assertTrue(ptr.isRefreshing());
        // While refreshing, the list is cut down to a single row before the new page arrives.
        assertEquals(1, list.getCount());
        waitLoaded();
        assertFalse(ptr.isRefreshing());
        assertEquals(51, list.getCount());
        assertEquals("Geneva (SUI)", venues().get(0));
    }

    // The header row opens nothing.
    @Test
    public void showsAShowsEventsWithTheirResultCounts() throws Exception {
        openResults();
        submitSearch("basel");
        tap(list, R.id.tvVenue, "Basel (SUI)");
        ResultsShowActivity show = next(root, ResultsShowActivity.class);
        ListView events = show.getListView();
        assertEquals(Arrays.asList("Basel (SUI)"), AppRun.texts(events, R.id.tvVenue));
        assertEquals(Arrays.asList("CSI5*", "CVI3*"), AppRun.texts(events, R.id.tvEvent));
        assertEquals(Arrays.asList("1/2", "1/1"), AppRun.texts(events, R.id.tvNb));
        // Position 0 is the venue header row, and clicking it starts no activity.
        events.performItemClick(events.getChildAt(0), 0, 0);
        assertNull(shadowOf(show).getNextStartedActivity());
    }

    // A competition without valid results says so, has no arrow, and opens nothing.
    @Test
    public void showsAnEventsCompetitions() throws Exception {
        openResults();
        submitSearch("basel");
        tap(list, R.id.tvVenue, "Basel (SUI)");
        ResultsShowActivity show = next(root, ResultsShowActivity.class);
        tap(show.getListView(), R.id.tvEvent, "CSI5*");
        ResultsEventActivity event = next(show, ResultsEventActivity.class);
        ListView competitions = event.getListView();
        assertEquals(Arrays.asList("CSI5*"), AppRun.texts(competitions, R.id.tvTypeCode));
        assertEquals(Arrays.asList("10 - Grand Prix", "3 - Two Phases"), AppRun.texts(competitions, R.id.tvCompetition));
        // Child 0 is the event header, child 1 the Grand Prix and child 2 the Two Phases
        // competition.
        View twoPhases = competitions.getChildAt(2);
        assertTrue(twoPhases.findViewById(R.id.tvNoResults).isShown());
        assertFalse(twoPhases.findViewById(R.id.ivArrow).isShown());
        assertTrue(competitions.getChildAt(1).findViewById(R.id.ivArrow).isShown());
        tap(competitions, R.id.tvCompetition, "3 - Two Phases");
        assertNull(shadowOf(event).getNextStartedActivity());
    }

    // An unranked result shows its position status.
    @Test
    public void showsACompetitionsRankingWithFlags() throws Exception {
        ResultsCompetitionsActivity ranking = openRanking(2026, "Stockholm (SWE)", "CSI5*-W", "4 - Speed Class");
        ListView ranks = ranking.getListView();
        // The third result has no rank number; it shows its position status text in the rank view
        // instead.
        assertEquals(Arrays.asList("1", "2", "WD"), AppRun.texts(ranks, R.id.tvRank));
        assertEquals(Arrays.asList("Berger Anna", "Larsen Sven", "Jansen Laura"), AppRun.texts(ranks, R.id.tvAthlete));
        assertEquals(Arrays.asList("GER", "SWE", "NED"), AppRun.texts(ranks, R.id.tvCodeNoc));
        // Flags load asynchronously, so the wait ends once the second row's image has a drawable.
        Screens.idleUntil(() -> ((ImageView) ranks.getChildAt(1).findViewById(R.id.ivFlag)).getDrawable() != null, 10000);
    }

    // A 3-letter known NOC matches the country exactly; other text a name or a horse; blank all.
    @Test
    public void searchesInsideTheRanking() throws Exception {
        ResultsCompetitionsActivity ranking = openRanking(2026, "Stockholm (SWE)", "CSI5*-W", "9 - World Cup");
        View decor = ranking.getWindow().getDecorView();
        // The ranking's search action is found by view class name, with the first shown match
        // taken.
        find(decor, "ActionMenuItemView").performClick();
        Screens.settle();
        SearchView search = (SearchView) find(decor, "SearchView");
        // Filtering happens as the text changes, with no submit.
        search.setQuery("ned", false);
        assertEquals(Arrays.asList("Jansen Laura"), athletes(ranking));
        search.setQuery("ann", false);
        assertEquals(Arrays.asList("Berger Anna"), athletes(ranking));
        search.setQuery("Quick", false);
        assertEquals(Arrays.asList("Martin Lucas"), athletes(ranking));
        search.setQuery("  ", false);
        assertEquals(Arrays.asList("Jansen Laura", "Berger Anna", "Martin Lucas"), athletes(ranking));
    }

    private static View find(View v, String className) {
        // Depth-first search that returns the first shown view of that simple class name, or null
        // if there is none. A hidden view is skipped, but its children are still searched.
        if (v.getClass().getSimpleName().equals(className) && v.isShown()) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), className);
            if (found != null) return found;
        }
        return null;
    }

    // One horse gives [athlete, horse]; several give the athlete's and the horses' names.
    @Test
    public void opensTheAthleteOrAHorseOfAResult() throws Exception {
        ResultsCompetitionsActivity ranking = openRanking(2026, "Stockholm (SWE)", "CSI5*-W", "9 - World Cup");
        tap(ranking.getListView(), R.id.tvAthlete, "Berger Anna");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // A result with one horse offers two choices: the athlete, then the horse.
        assertEquals(Arrays.asList("View athlete", "View horse"), choices(dialog));
        dialog.getListView().performItemClick(null, 0, 0);
        assertEquals(AthleteProfileActivity.class.getName(), shadowOf(ranking).getNextStartedActivity().getComponent().getClassName());
        // Picking the athlete stores it on SportApp.profileAthlete as well as starting
        // AthleteProfileActivity.
        assertEquals("Berger", SportApp.getInstance().profileAthlete.getFamilyName());

        // Calling openRanking again builds a new root activity and list, so the earlier screens
        // are no longer used.
        ranking = openRanking(2025, "Aachen (GER)", "CSIO5*", "8 - Team Challenge");
        tap(ranking.getListView(), R.id.tvAthlete, "Berger Anna");
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("Berger Anna", "Cornet Blue", "Orange Tulip"), choices(dialog));
        // Position 2 is the second horse, since position 0 is the athlete.
        dialog.getListView().performItemClick(null, 2, 2);
        assertEquals(HorseProfileActivity.class.getName(), shadowOf(ranking).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Orange Tulip", SportApp.getInstance().profileHorse.getName());
    }
}
