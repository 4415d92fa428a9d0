/*
 * Robolectric tests on a phone-sized screen that sign in as an official or OC member, open My
 * events or My history from the Me tab, and tap rows to start OfficialEntriesActivity. The
 * activity is then built from the recorded intent and checked through its athlete rows, event
 * chips, search and country filter, status labels, profile dialogs, refresh and draft schedule
 * download. mePage must run first, because it sets root, whose started intent openFrom consumes;
 * open then sets entries, which every other helper reads. openSearch is the only place that sets
 * searchItem, which tests use to collapse the search.
 */
package org.velvolor.sportapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.internal.view.menu.ActionMenuItemView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.velvolor.sportapp.classes.SportApp;
import org.velvolor.sportapp.classes.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

/** Official entries and the schedule download, as an official or OC member runs them from Me. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class OfficialEntriesJobsTest {
    /**
     * Athlete rows of the Mechelen show when all its events are selected and nothing filters;
     * tests compare against it after clearing their filters.
     */
    private static final List<String> MECHELEN = Arrays.asList("Berger Anna (GER)", "Dubois Claire (BEL)",
            "Jansen Laura (NED)", "Larsen Sven (SWE)", "Martin Lucas (FRA)");
    private RootActivity root;
    private OfficialEntriesActivity entries;
    /**
     * Stays null until openSearch runs.
     */
    private MenuItem searchItem;

    @Before
    public void freshDatabase() throws Exception {
        Screens.freshDatabase();
    }

    @After
    public void tearDown() throws Exception {
        Screens.resetSingletons(SportApp.class, User.class);
    }

    /** Logs in, opens the Me tab (my events, or my history) and returns its list once it has rows. */
    private ListView mePage(String name, String password, boolean history) throws Exception {
        // Signing in before the activity is built means Me already reflects the official's roles
        // when tapped.
        Screens.signIn(name, password);
        root = Robolectric.buildActivity(RootActivity.class).setup().get();
        ((ViewGroup) root.getActionBar().getCustomView()).getChildAt(4).findViewById(0x4).performClick();
        Screens.idleUntil(() -> MyEventsFragment.mContext != null && MyEventsFragment.mContext.getView() != null, 10000);
        if (history) {
            ViewPager pager = (ViewPager) root.findViewById(R.id.vpMe);
            // My history is the page right after the one Me opens on.
            pager.setCurrentItem(pager.getCurrentItem() + 1);
            Screens.idleUntil(() -> MyHistoryFragment.mContext != null && MyHistoryFragment.mContext.getView() != null, 10000);
        }
        final ListView list = (ListView) (history ? MyHistoryFragment.mContext : MyEventsFragment.mContext)
                .getView().findViewById(R.id.listView);
        // More than one row means the list holds at least a header plus something under it.
        Screens.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1, 10000);
        return list;
    }

    /** Taps a row of a Me list and opens the entries screen it starts. */
    private void openFrom(ListView list, int position) throws Exception {
        list.performItemClick(null, position, 0);
        // Robolectric only records the started intent, so open builds OfficialEntriesActivity from
        // it.
        open(shadowOf(root).getNextStartedActivity());
    }

    private void open(Intent intent) throws Exception {
        entries = Robolectric.buildActivity(OfficialEntriesActivity.class, intent).setup().get();
        final ListView list = list();
        // After the adapter is set, settling lays out the rows so that tap and getChildAt can find
        // them.
        Screens.idleUntil(() -> list.getAdapter() != null, 10000);
        Screens.settle();
    }

    private ListView list() {
        return (ListView) entries.findViewById(R.id.listView);
    }

    private List<String> rows() {
        Screens.settle();
        // Settles first so that filtering has reached the screen, then reads each row's athlete
        // text by the tvAthlete id.
        return AppRun.texts(entries.getWindow().getDecorView(), R.id.tvAthlete);
    }

    private String noResult() {
        TextView tv = (TextView) entries.findViewById(R.id.tvNoResult);
        // Returns null while the message is hidden, so a test can tell "no message" from a message
        // text.
        return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : null;
    }

    /**
     * Depth-first search by type, with an optional exact text match. The text is read through a
     * TextView cast, so a non-null text is only usable with TextView types.
     */
    private static List<View> find(View view, Class<?> type, String text) {
        List<View> out = new ArrayList<>();
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString())))
            out.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.addAll(find(((ViewGroup) view).getChildAt(i), type, text));
        return out;
    }

    private View chip(String typeCode) {
        // An event chip is the parent of the label that carries its type code.
        return (View) label(typeCode).getParent();
    }

    private View label(String typeCode) {
        // Takes the first TextView under the selector whose text equals the code; it throws if no
        // chip has that code.
        return find(entries.findViewById(R.id.sel), TextView.class, typeCode).get(0);
    }

    /** Texts of the given row's horse lines (showLabels false) or of the shown status labels (true). */
    private List<String> lines(View row, boolean statusLabels) {
        List<String> out = new ArrayList<>();
        for (View v : find(row, TextView.class, null)) {
            View parent = (View) v.getParent();
            // Only id-less TextViews count. Status labels sit two levels under a RelativeLayout
            // and count only while their parent is fully opaque; horse lines have a RelativeLayout
            // as their direct parent.
            if (v.getId() == View.NO_ID && (statusLabels ? parent.getParent() instanceof RelativeLayout
                    && parent.getAlpha() == 1f : parent instanceof RelativeLayout))
                out.add(((TextView) v).getText().toString());
        }
        return out;
    }

    /** The action bar's menu item views: [download schedule,] search. */
    private List<View> menuItems() {
        // The search item is last, which openSearch relies on; the download item, when present,
        // comes before it.
        return find(entries.getWindow().getDecorView(), ActionMenuItemView.class, null);
    }

    private SearchView openSearch() {
        List<View> items = menuItems();
        // The item data is kept so tests can collapse the search afterwards, which clears it.
        searchItem = ((ActionMenuItemView) items.get(items.size() - 1)).getItemData();
        items.get(items.size() - 1).performClick();
        Screens.settle();
        return (SearchView) entries.getWindow().getDecorView().findViewById(R.id.searchView);
    }

    /** A finger tap on a row, at x (fraction of the list's width). */
    private void tap(int row, float x) {
        View child = list().getChildAt(row);
        // The y coordinate is the row's vertical middle in list coordinates. DOWN and UP land on
        // the same point 100 ms apart, so the list sees a tap, not a scroll; x = 0.98 hits the
        // right edge and 0.5 the middle.
        float y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, list().getWidth() * x, y, 0));
        list().dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, list().getWidth() * x, y, 0));
        Screens.settle();
    }

    private static void choose(AlertDialog dialog, int item) {
        shadowOf(dialog).clickOnItem(item);
        Screens.settle();
    }

    private static List<String> items(AlertDialog dialog) {
        List<String> out = new ArrayList<>();
        // Reads the dialog's items through its list view's adapter positions, using toString.
        for (int i = 0; i < dialog.getListView().getCount(); i++)
            out.add(dialog.getListView().getItemAtPosition(i).toString());
        return out;
    }


    @Test
    public void showHeaderOpensEntriesOfAllMyEventsThere() throws Exception {
        // Row 0 is the show header, so the screen opens with every one of the official's events
        // there selected.
        openFrom(mePage("official", "official1", false), 0);
        assertEquals("Mechelen (BEL)", entries.getActionBar().getTitle());
        assertEquals(MECHELEN, rows());
        assertTrue(label("CSI5*-W").isSelected() && label("CAI-W").isSelected());
    }

    @Test
    public void eventRowOpensEntriesOfThatEventOnly() throws Exception {
        // Row 2 is the CAI-W event row, so only that chip starts selected and only its one entry
        // shows.
        openFrom(mePage("official", "official1", false), 2);
        assertEquals(Arrays.asList("Dubois Claire (BEL)"), rows());
        assertTrue(!label("CSI5*-W").isSelected() && label("CAI-W").isSelected());
    }

    @Test
    public void pastEventOfMyHistoryOpensItsEntriesWithoutScheduleDownload() throws Exception {
        mePage("official", "official1", true).performItemClick(null, 2, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("Show entries", "Show results"), items(dialog));
        choose(dialog, 0);
        open(shadowOf(root).getNextStartedActivity());
        assertEquals("Geneva (SUI)", entries.getActionBar().getTitle());
        assertEquals(Arrays.asList("Berger Anna (GER)", "Jansen Laura (NED)", "Martin Lucas (FRA)"), rows());
        // A single menu item, search, means the history screen offers no schedule download.
        assertEquals(1, menuItems().size());
    }


    @Test
    public void eventChipsNarrowTheEntries() throws Exception {
        openFrom(mePage("official", "official1", false), 0);
        // A click on CAI-W deselects it, leaving the CSI5*-W entries. A long click keeps only
        // CAI-W. The selector's ImageButton restores all events. Deselecting both leaves no rows
        // and the show message.
        chip("CAI-W").performClick();
        assertEquals(Arrays.asList("Berger Anna (GER)", "Jansen Laura (NED)", "Larsen Sven (SWE)", "Martin Lucas (FRA)"), rows());
        chip("CAI-W").performLongClick();
        assertEquals(Arrays.asList("Dubois Claire (BEL)"), rows());
        find(entries.findViewById(R.id.sel), ImageButton.class, null).get(0).performClick();
        assertEquals(MECHELEN, rows());
        chip("CAI-W").performClick();
        chip("CSI5*-W").performClick();
        assertEquals(Arrays.asList(), rows());
        assertEquals("No entries for this show.", noResult());
    }


    @Test
    public void searchMatchesAthleteOrFirstHorseByNameOrIdAndCollapsingClearsIt() throws Exception {
        openFrom(mePage("official", "official1", false), 0);
        SearchView search = openSearch();
        // The search matches the athlete or the first horse, by name or id; "to be named", the
        // text of a placeholder horse, matches nothing.
        search.setQuery("TULIP", false);
        assertEquals(Arrays.asList("Jansen Laura (NED)"), rows());
        search.setQuery("10002", false);
        assertEquals(Arrays.asList("Martin Lucas (FRA)"), rows());
        search.setQuery("105SE05", false);
        assertEquals(Arrays.asList("Larsen Sven (SWE)"), rows());
        search.setQuery("to be named", false);
        assertEquals("No results for your search.", noResult());
        searchItem.collapseActionView();
        assertEquals(MECHELEN, rows());
    }


    @Test
    public void countryDialogFiltersByTheAthletesCountry() throws Exception {
        openFrom(mePage("official", "official1", false), 0);
        SearchView search = openSearch();
        Button country = (Button) entries.getWindow().getDecorView().findViewById(R.id.btCountry);
        country.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // "All countries" comes first, then the athletes' countries in alphabetical order; item 2
        // is France.
        assertEquals(Arrays.asList("All countries", "Belgium", "France", "Germany", "Netherlands", "Sweden"), items(dialog));
        choose(dialog, 2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList("Martin Lucas (FRA)"), rows());
        assertEquals("France", country.getText().toString());

        country.performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Reopening checks the current choice; picking Netherlands and pressing the negative
        // button keeps France.
        assertEquals(2, dialog.getListView().getCheckedItemPosition());
        choose(dialog, 3);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(Arrays.asList("Martin Lucas (FRA)"), rows());

        // The search and the country filter apply together, so "anna" within France finds no one;
        // collapsing the search clears both.
        search.setQuery("anna", false);
        assertEquals("No results for your search.", noResult());
        searchItem.collapseActionView();
        assertEquals(MECHELEN, rows());
        assertEquals("All countries", country.getText().toString());
    }


    @Test
    public void tapNearTheRightEdgeTogglesTheStatusLabels() throws Exception {
        openFrom(mePage("official", "official1", false), 0);
        assertEquals(Arrays.asList(), lines(list(), true));
        // A tap at the right edge of any row shows the status labels of all rows at once, without
        // opening the profile dialog; a second right-edge tap, here on row 3, hides them all.
        tap(0, 0.98f);
        assertEquals(Arrays.asList("Accepted", "Waiting list", "Waiting for organiser", "Withdrawn",
                "Waiting for organiser", "Definite", "Accepted"), lines(list(), true));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        tap(3, 0.98f);
        assertEquals(Arrays.asList(), lines(list(), true));
    }


    @Test
    public void entryTapOpensTheAthleteOrAHorseProfile() throws Exception {
        openFrom(mePage("official", "official1", false), 0);
        // A tap in the middle of a row lists the athlete and then the horses; item 2 opens the
        // second horse's profile.
        tap(0, 0.5f);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("Anna Berger", "Cornet Blue", "Silver Moon"), items(dialog));
        choose(dialog, 2);
        Activity horse = Robolectric.buildActivity(HorseProfileActivity.class, shadowOf(entries).getNextStartedActivity()).setup().get();
        assertEquals("Silver Moon", horse.getActionBar().getTitle());
        tap(0, 0.5f);
        choose(ShadowAlertDialog.getLatestAlertDialog(), 0);
        Activity athlete = Robolectric.buildActivity(AthleteProfileActivity.class, shadowOf(entries).getNextStartedActivity()).setup().get();
        assertEquals("Anna Berger", athlete.getActionBar().getTitle());
    }


    @Test
    public void pullDownDownloadsTheEntriesAgain() throws Exception {
        openFrom(mePage("official", "official1", false), 0);
        // Keeps the show object User holds; after the pull, User must hold a different object that
        // yields the same rows.
        Object before = User.getInstance().getOfficialEntriesShow(SportApp.getInstance().officialShowEntries);
        final PullToRefreshLayout ptrl = (PullToRefreshLayout) entries.findViewById(R.id.ptrl);
        Screens.pull(ptrl, 100, 100);
        Screens.idleUntil(() -> !ptrl.isRefreshing(), 10000);
        assertNotSame(before, User.getInstance().getOfficialEntriesShow(SportApp.getInstance().officialShowEntries));
        assertEquals(MECHELEN, rows());
    }

    // The schedule download from this screen

    @Test
    public void menuDownloadsTheDraftScheduleOfTheFirstEventWithOne() throws Exception {
        openFrom(mePage("official", "official1", false), 2);
        View decor = entries.getWindow().getDecorView();
        // The menu key opens and closes the options menu twice, and the menu must still hold
        // exactly two items, so preparing it again adds no duplicates.
        for (int i = 0; i < 2; i++) {
            decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
            decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
            Screens.settle();
            entries.closeOptionsMenu();
            Screens.settle();
        }
        assertEquals(2, shadowOf(entries).getOptionsMenu().size());
        // Item 0 is the download. Its intent carries the draft schedule URL of the event and a PDF
        // name made from venue, type code and dates.
        menuItems().get(0).performClick();
        Intent intent = shadowOf(entries).getNextStartedActivity();
        assertEquals("https://data.velvolor.org/Calendar/EventDetail.aspx?draft_schedule_document=1&eventID=2026_BEL_0009_01",
                intent.getStringExtra("DL_FILE_URL"));
        assertEquals("Mechelen-CSI5*-W-2026-12-26-2026-12-30.pdf", intent.getStringExtra("DL_PDF_NAME"));
        final Activity download = Robolectric.buildActivity(DownloadScheduleFileActivity.class, intent).setup().get();
        // DownloadScheduleFileActivity runs its download and then starts the MuPDF viewer; the
        // test polls until that start is recorded.
        Screens.idleUntil(() -> shadowOf(download).peekNextStartedActivity() != null, 10000);
        assertEquals("com.artifex.mupdf.viewer.DocumentActivity",
                shadowOf(download).getNextStartedActivity().getComponent().getClassName());
    }

    // Rules and error paths

    @Test
    public void rowsAndStatusBarsAreDimmedUnlessAcceptedAndSlotHorsesCannotBeOpened() throws Exception {
        openFrom(mePage("official", "official1", false), 0);
        int gray = entries.getResources().getColor(R.color.officialGray);
        List<Boolean> grayed = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++)
            grayed.add(((TextView) list().getChildAt(i).findViewById(R.id.tvAthlete)).getCurrentTextColor() == gray);
        // Rows whose entry is not accepted have gray athlete text. In row 0, one status bar is
        // fully opaque (255) and the other half transparent (128).
        assertEquals(Arrays.asList(false, true, true, true, false), grayed);
        List<Integer> alphas = new ArrayList<>();
        for (View bar : find(list().getChildAt(0), View.class, null))
            if (bar.getId() == R.id.llStatus)
                alphas.add(((ColorDrawable) bar.getBackground()).getAlpha());
        assertEquals(Arrays.asList(255, 128), alphas);
        // Row 2 lists a named horse and a placeholder horse, but its tap dialog offers only the
        // athlete and the named horse.
        assertEquals(Arrays.asList("Orange Tulip", "Horse to be named"),
                lines(list().getChildAt(2), false));
        tap(2, 0.5f);
        assertEquals(Arrays.asList("Laura Jansen", "Orange Tulip"), items(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void ocMemberSeesOnlyTheEntriesOfHerAssignedEvent() throws Exception {
        openFrom(mePage("ocmember", "ocmember1", false), 0);
        assertEquals(Arrays.asList("Berger Anna (GER)", "Jansen Laura (NED)", "Larsen Sven (SWE)", "Martin Lucas (FRA)"), rows());
        // With a single assigned event, the OC member's selector has no ImageButton to restore all
        // events.
        assertEquals(0, find(entries.findViewById(R.id.sel), ImageButton.class, null).size());
    }

    @Test
    public void failedRefreshRebuildsTheListFromWhatIsKept() throws Exception {
        openFrom(mePage("official", "official1", false), 0);
        // After logout the pull's download fails, and the list is rebuilt from what User still
        // keeps, which is nothing here, so the show message appears.
        User.getInstance().logout();
        final PullToRefreshLayout ptrl = (PullToRefreshLayout) entries.findViewById(R.id.ptrl);
        Screens.pull(ptrl, 100, 100);
        Screens.idleUntil(() -> !ptrl.isRefreshing(), 10000);
        assertEquals(Arrays.asList(), rows());
        assertEquals("No entries for this show.", noResult());
    }

    @Test
    public void screenLeftDuringItsDownloadLeavesNoDialog() throws Exception {
        mePage("official", "official1", false).performItemClick(null, 0, 0);
        Intent intent = shadowOf(root).getNextStartedActivity();
        Screens.withLateServer(() -> {
            // The activity goes through its whole lifecycle while the server answers late; once it
            // is destroyed, no dialog may remain showing.
            Robolectric.buildActivity(OfficialEntriesActivity.class, intent).setup().pause().stop().destroy();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        });
        Screens.quiet();
    }

    // SelectEventLayout's pages (the event chips) come back after a rotation.
    @Test
    public void rotatedEntriesRebuildTheirEventChips() throws Exception {
        mePage("official", "official1", false).performItemClick(null, 0, 0);
        ActivityController<OfficialEntriesActivity> controller =
                Robolectric.buildActivity(OfficialEntriesActivity.class, shadowOf(root).getNextStartedActivity()).setup();
        // controller.get() returns the recreated activity after recreate, so the second wait
        // checks that the new instance has its chips again.
        Screens.idleUntil(() -> controller.get().findViewById(R.id.vpSelectEvents) != null, 10000);
        controller.recreate();
        Screens.idleUntil(() -> controller.get().findViewById(R.id.vpSelectEvents) != null, 10000);
    }

    @Test
    public void withoutAShowHandedOnTheScreenCloses() {
        // With no show handed on by SportApp, the screen must close as soon as it is created.
        assertNull(SportApp.getInstance().officialShowEntries);
        assertTrue(Robolectric.buildActivity(OfficialEntriesActivity.class).create().get().isFinishing());
    }
}
