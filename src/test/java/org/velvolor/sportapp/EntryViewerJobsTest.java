/*
 * Robolectric tests that sign in as different users, open the entry viewer from the Me tab, and
 * check what each role sees. Each test reads the screen back as plain strings and compares them
 * with the expected data. weeksPage signs in and waits for the week list. openWeek taps a week,
 * builds EVWeekActivity from the started intent, and waits for its waiting list. rows, names and
 * myRows read that list after Screens.settle. selectEvents, chooseRanking, search, countryDialog
 * and choose change the week screen before it is read again. Each test starts from
 * Screens.freshDatabase, and the SportApp and User singletons are reset after it so no signed-in
 * state carries over.
 */
package org.velvolor.sportapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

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
import org.velvolor.sportapp.classes.Ranking;
import org.velvolor.sportapp.classes.SportApp;
import org.velvolor.sportapp.classes.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class EntryViewerJobsTest {
    /**
     * The rank-and-name prefixes that rows() prints for the first two athletes of the Mechelen
     * week, reused so expected lists stay short.
     */
    private static final String ANNA = "1 Anna Berger", LUCAS = "2 Lucas Martin";

    @Before
    public void freshDatabase() throws Exception {
        Screens.freshDatabase();
    }

    @After
    public void tearDown() throws Exception {
        // SportApp and User keep their state in singletons, so they are reset here; otherwise the
        // next test would start signed in as this test's user.
        Screens.resetSingletons(SportApp.class, User.class);
    }

    /** Me tab → the entry viewer page (page 0 of the Me spinner). */
    private static RootActivity weeksPage(String user, String password) throws Exception {
        // The user is signed in before RootActivity is built, so the Me tab can load that user's
        // weeks.
        Screens.signIn(user, password);
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        ((ViewGroup) root.getActionBar().getCustomView()).getChildAt(4).findViewById(0x4).performClick();
        // The Me spinner only exists once the tab's page is inflated, so the test waits for it
        // before selecting page 0.
        Screens.idleUntil(() -> root.findViewById(R.id.spMe) != null, 10000);
        ((Spinner) root.findViewById(R.id.spMe)).setSelection(0);
        // Weeks arrive asynchronously; the page counts as ready once at least one week title is on
        // screen.
        Screens.idleUntil(() -> !weeks(root).isEmpty(), 10000);
        return root;
    }

    private static List<String> weeks(RootActivity root) {
        List<String> out = new ArrayList<>();
        // Only titles of the form four digits, ", week ", number are kept, so any other tvTitle
        // text in the window is skipped.
        for (String t : AppRun.texts(root.getWindow().getDecorView(), R.id.tvTitle))
            if (t.matches("\\d{4}, week \\d+")) out.add(t);
        return out;
    }

    private static EVWeekActivity openWeek(RootActivity root, int row) throws Exception {
        // row is a ListView position, not an index into weeks(); in these tests position 1 opens
        // "2026, week 52".
        shadowOf((ListView) EVWeeksFragment.mContext.getView().findViewById(R.id.listView)).performItemClick(row);
        // The click only records an intent on the root activity, so the test builds and sets up
        // EVWeekActivity from that intent itself.
        EVWeekActivity week = Robolectric.buildActivity(EVWeekActivity.class, shadowOf(root).getNextStartedActivity()).setup().get();
        // Ready means the waiting-list fragment is attached and at least one row has been drawn.
        Screens.idleUntil(() -> page(week, EVInvitationWaitingListFragment.class) != null && rows(week).size() > 0, 10000);
        Screens.quiet();
        return week;
    }

    /**
     * Returns the first attached fragment of the given type, or null while none is attached yet;
     * the wait loops rely on that null.
     */
    private static <T extends Fragment> T page(EVWeekActivity week, Class<T> type) {
        for (Fragment f : week.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    private static ListView list(EVWeekActivity week) {
        // Assumes the waiting-list fragment is attached; page() returning null would throw here.
        return page(week, EVInvitationWaitingListFragment.class).getView().findViewById(R.id.listView);
    }

    private static boolean shown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Waiting-list rows: "rank name", then ": " and what the right panel shows. */
    private static List<String> rows(EVWeekActivity week) {
        Screens.settle();
        ListView list = list(week);
        List<String> out = new ArrayList<>();
        // Child 0 is never read as a row, so reading starts at child 1. While the list is hidden
        // the loop does not run and the result is empty. Only children that have been laid out are
        // counted.
        for (int i = 1; list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            // The first visible panel wins: full status, then position, then event. For example,
            // an event panel gives "CSI5*-W Mechelen BEL", and a position panel with its
            // description shown gives "Your position: 2nd - 3rd".
            String panel = shown(r, R.id.llFullStatus) ? text(r, R.id.tvStatus)
                    : shown(r, R.id.llPosition) ? (shown(r, R.id.tvDescPosition) ? text(r, R.id.tvDescPosition) + " " : "") + text(r, R.id.tvPosition)
                    : shown(r, R.id.llEvent) ? text(r, R.id.tvEvent) + " " + text(r, R.id.tvVenue) + " " + text(r, R.id.tvNOC) : "";
            // With no panel the row is only "rank name", e.g. "3 Laura Jansen"; otherwise ": " and
            // the panel text follow.
            out.add(text(r, R.id.tvRankPosition) + " " + text(r, R.id.tvAthlete) + (panel.isEmpty() ? "" : ": " + panel));
        }
        return out;
    }

    private static List<String> names(EVWeekActivity week) {
        // rows() is called only so the list settles first; its result is dropped.
        rows(week);
        return AppRun.texts(list(week), R.id.tvAthlete);
    }

    /** "My invitation status" rows: "event: status badge or position". */
    private static List<String> myRows(EVWeekActivity week) {
        Screens.settle();
        // The fragment's root view is itself the ListView. Unlike rows(), reading starts at child
        // 0.
        ListView list = (ListView) page(week, EVMyInvitationFragment.class).getView();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            // The status badge is read when visible, otherwise the position text, e.g. "CSI5*-W -
            // Mechelen - BEL: Accepted" or "CDI-W - Amsterdam - NED: 3rd - 4th".
            out.add(text(r, R.id.tvEvent) + ": " + text(r, shown(r, R.id.tvStatusEntry) ? R.id.tvStatusEntry : R.id.tvPosition));
        }
        return out;
    }

    /**
     * Opens the event picker from the waiting list, taps its children at the given indices, and
     * lets exit close it. The picker's result code is then handed back to the week screen with no
     * data. exit must run before the result code is read.
     */
    private static EVSelectEventActivity selectEvents(EVWeekActivity week, Consumer<EVSelectEventActivity> exit, int... taps) {
        page(week, EVInvitationWaitingListFragment.class).getView().findViewById(R.id.rlSelectEvent).performClick();
        Intent select = shadowOf(week).getNextStartedActivity();
        EVSelectEventActivity events = Robolectric.buildActivity(EVSelectEventActivity.class, select).setup().get();
        ListView list = events.getListView();
        // Without populateItems the list has no children yet and getChildAt would return null for
        // the taps.
        shadowOf(list).populateItems();
        for (int tap : taps) list.getChildAt(tap).performClick();
        exit.accept(events);
        // The two activities are built separately, so the result is passed to the week screen by
        // hand.
        shadowOf(week).receiveResult(select, shadowOf(events).getResultCode(), null);
        return events;
    }

    private static void chooseRanking(EVWeekActivity week, int index) throws Exception {
        ((Spinner) week.findViewById(R.id.spRankings)).setSelection(index);
        // The spinner change starts a load behind a dialog. The test settles, then waits for the
        // latest dialog to close; a dialog is expected to exist at this point.
        Screens.settle();
        Screens.idleUntil(() -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing(), 10000);
    }

    private static MenuItem search(EVWeekActivity week) {
        // Item 0 of the options menu is the search item. Expanding it makes its action view, with
        // the search field and the country button, available.
        MenuItem item = shadowOf(week).getOptionsMenu().getItem(0);
        item.expandActionView();
        return item;
    }

    private static AlertDialog countryDialog(MenuItem search) {
        search.getActionView().findViewById(R.id.btCountry).performClick();
        // The country picker is whichever alert dialog was shown last after the button click.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void choose(AlertDialog dialog, int item, int button) {
        // Picks a list item and then presses a button. The tests show that only the positive
        // button applies the pick.
        shadowOf(dialog.getListView()).performItemClick(item);
        dialog.getButton(button).performClick();
        Screens.settle();
    }

    @Test
    public void weeksICanView() throws Exception {
        RootActivity root = weeksPage("viewer", "viewer1");
        // The viewer sees four weeks in date order; the first week row's subtitle gives its date
        // range.
        assertEquals(Arrays.asList("2026, week 52", "2027, week 2", "2027, week 3", "2027, week 8"), weeks(root));
        assertEquals("December 21, 2026 - December 27, 2026", AppRun.texts(EVWeeksFragment.mContext.getView(), R.id.tvSubtitle).get(0));
    }

    @Test
    public void openAWeekShowsTheWaitingList() throws Exception {
        EVWeekActivity week = openWeek(weeksPage("viewer", "viewer1"), 1);
        assertEquals("2026, week 52", week.getActionBar().getTitle());
        // All ten ranked athletes are listed. Those without a panel show only rank and name.
        assertEquals(Arrays.asList(ANNA + ": CSI5*-W Mechelen BEL", LUCAS + ": CSI5*-W Mechelen BEL", "3 Laura Jansen",
                "4 Sven Larsen: CSI5*-W Mechelen BEL", "5 Sofia Rossi", "6 Emma Clarke", "7 Claire Dubois: CAI-W Mechelen BEL",
                "8 Hamad Al Marri", "9 Jack Taylor", "10 Mia Keller"), rows(week));
    }

    @Test
    public void chooseARanking() throws Exception {
        EVWeekActivity week = openWeek(weeksPage("viewer", "viewer1"), 1);
        chooseRanking(week, 1);
        // Spinner position 1 holds ranking number 11, which puts Lucas Martin ahead of Anna
        // Berger.
        assertEquals(11, week.getSelectedRanking().getNumber());
        assertEquals(Arrays.asList("Lucas Martin", "Anna Berger"), names(week).subList(0, 2));
    }

    @Test
    public void searchTheWaitingList() throws Exception {
        EVWeekActivity week = openWeek(weeksPage("viewer", "viewer1"), 1);
        SearchView field = search(week).getActionView().findViewById(R.id.searchView);
        // "BER" finds Anna Berger regardless of case; "10007" finds Claire Dubois; "zz" matches
        // nobody and shows the no-result text.
        field.setQuery("BER", false);
        assertEquals(Arrays.asList("Anna Berger"), names(week));
        field.setQuery("10007", false);
        assertEquals(Arrays.asList("Claire Dubois"), names(week));
        field.setQuery("zz", false);
        assertEquals(Arrays.asList("No results match your criteria."), AppRun.texts(week.getWindow().getDecorView(), R.id.tvNoResult));
    }

    @Test
    public void filterByCountryCancelKeepsCollapseResets() throws Exception {
        EVWeekActivity week = openWeek(weeksPage("viewer", "viewer1"), 1);
        MenuItem search = search(week);
        AlertDialog dialog = countryDialog(search);
        // Eleven entries: "All countries" at position 0, then countries, with Belgium at position
        // 1.
        assertEquals(11, dialog.getListView().getAdapter().getCount());
        assertEquals("All countries", dialog.getListView().getAdapter().getItem(0).toString());
        assertEquals("Belgium", dialog.getListView().getAdapter().getItem(1).toString());
        choose(dialog, 1, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Claire Dubois"), names(week));
        assertEquals("Belgium", ((TextView) search.getActionView().findViewById(R.id.btCountry)).getText().toString());

        // Cancelling a second pick keeps the Belgium filter. Collapsing the search item clears it,
        // bringing back all 10 rows.
        choose(countryDialog(search), 2, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("Claire Dubois"), names(week));

        search.collapseActionView();
        assertEquals(10, names(week).size());
    }

    @Test
    public void countryTapThenCancelIsForgottenOnOk() throws Exception {
        EVWeekActivity week = openWeek(weeksPage("viewer", "viewer1"), 1);
        MenuItem search = search(week);
        choose(countryDialog(search), 1, DialogInterface.BUTTON_NEGATIVE);
        // A pick followed by Cancel is not remembered: reopening the dialog and pressing OK leaves
        // all 10 rows.
        countryDialog(search).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle();
        assertEquals(10, names(week).size());
    }

    @Test
    public void chooseEventsOrAllRankedAthletes() throws Exception {
        EVWeekActivity week = openWeek(weeksPage("viewer", "viewer1"), 1);
        // Taps positions 1 and 2 (CAI-W and "Display all ranked athletes") and then leaves with
        // Home.
        EVSelectEventActivity events = selectEvents(week, a -> shadowOf(a).clickMenuItem(android.R.id.home), 1, 2);
        assertEquals(Arrays.asList("CSI5*-W - Mechelen - BEL", "CAI-W - Mechelen - BEL", "Display all ranked athletes"),
                AppRun.texts(events.getListView(), R.id.tv));
        // Only event 91, and only athletes entered: Claire is entered in the other event.
        assertEquals(Arrays.asList(ANNA + ": CSI5*-W Mechelen BEL", LUCAS + ": CSI5*-W Mechelen BEL",
                "4 Sven Larsen: CSI5*-W Mechelen BEL", "7 Claire Dubois: -"), rows(week));
    }

    @Test
    public void leavingEventsOtherThanBackReloadsNothing() throws Exception {
        EVWeekActivity week = openWeek(weeksPage("viewer", "viewer1"), 1);
        // Closing the picker with finish() gives RESULT_CANCELED, and the waiting list keeps its
        // 10 rows.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(selectEvents(week, Activity::finish, 0, 2)).getResultCode());
        assertEquals(10, names(week).size());
    }

    @Test
    public void tapRevealsEveryRowsStatus() throws Exception {
        EVWeekActivity week = openWeek(weeksPage("viewer", "viewer1"), 1);
        // Tapping any row, here child 3, switches every row to its status panel; tapping one
        // again, child 1, switches back to events.
        list(week).getChildAt(3).performClick();
        assertEquals(Arrays.asList(ANNA + ": Entered", LUCAS + ": Entered", "3 Laura Jansen: Not entered", "4 Sven Larsen: Definite",
                "5 Sofia Rossi: Not entered", "6 Emma Clarke: Not entered", "7 Claire Dubois: Addition",
                "8 Hamad Al Marri: Not entered", "9 Jack Taylor: Not entered", "10 Mia Keller: Not entered"), rows(week));
        list(week).getChildAt(1).performClick();
        assertEquals(ANNA + ": CSI5*-W Mechelen BEL", rows(week).get(0));
    }

    @Test
    public void myInvitationStatusPerEvent() throws Exception {
        EVWeekActivity week = openWeek(weeksPage("anna", "athlete1"), 1);
        // Anna's own page has one row per event: a badge where she has a status, "-" for the other
        // event.
        assertEquals(Arrays.asList("CSI5*-W - Mechelen - BEL: Accepted", "CAI-W - Mechelen - BEL: -"), myRows(week));
    }

    @Test
    public void pullRefreshesFromTheServer() throws Exception {
        EVWeekActivity week = openWeek(weeksPage("viewer", "viewer1"), 1);
        PullToRefreshLayout ptr = page(week, EVInvitationWaitingListFragment.class).getView().findViewById(R.id.ptrl);
        Screens.pull(ptr, 100, 100);
        // Cached answers come back at once; a forced one waits for the server.
        assertTrue(ptr.isRefreshing());
        // Once refreshing stops, the list is drawn again with its 10 rows.
        Screens.idleUntil(() -> !ptr.isRefreshing(), 10000);
        assertEquals(10, names(week).size());
    }

    @Test
    public void weeksAndViewsFollowEachRolesAccess() throws Exception {
        // Anna (athlete, jumping): week 2 holds only an endurance event, whose access is false.
        RootActivity root = weeksPage("anna", "athlete1");
        assertEquals(Arrays.asList("2026, week 52", "2027, week 3", "2027, week 8"), weeks(root));
        EVWeekActivity week = openWeek(root, 1);
        // An athlete gets the "My invitation status" page at index 1, and the pts view is visible.
        assertTrue(week.isAthleteView());
        ViewPager pager = week.findViewById(R.id.vpWeek);
        assertEquals("My invitation status", pager.getAdapter().getPageTitle(1));
        assertEquals(View.VISIBLE, week.findViewById(R.id.pts).getVisibility());
        // tearDown is called mid-test so the singletons are cleared before signing in as the next
        // user.
        tearDown();

        // The OC member sees the week of the event he is assigned to, that event preselected.
        week = openWeek(weeksPage("ocmember", "ocmember1"), 1);
        assertTrue(week.isOCView());
        // The OC view has a single pager page, and pts is hidden.
        assertEquals(1, ((ViewPager) week.findViewById(R.id.vpWeek)).getAdapter().getCount());
        assertEquals(Arrays.asList("CSI5*-W - Mechelen"), AppRun.texts(week.getWindow().getDecorView(), R.id.tvSelectedEvent));
        assertEquals(View.GONE, week.findViewById(R.id.pts).getVisibility());
        tearDown();

        // No entry viewer for a fan: the server refuses the weeks.
        Screens.signIn("fan", "fan123");
        // success starts true, so the later assertFalse only passes if the callback really
        // reported failure; answered tells the wait when it has run.
        AtomicBoolean answered = new AtomicBoolean(), success = new AtomicBoolean(true);
        User.getInstance().requestEntryViewerWeeks(s -> { success.set(s); answered.set(true); }, false);
        Screens.idleUntil(answered::get, 10000);
        assertFalse(success.get());
        // After the refused request the stored weeks are empty.
        assertEquals(0, User.getInstance().getEntryViewerWeeks().length());
    }

    @Test
    public void defaultRankingIsPreselectedAndBold() throws Exception {
        EVWeekActivity week = openWeek(weeksPage("viewer", "viewer1"), 3);
        Spinner rankings = week.findViewById(R.id.spRankings);
        // Position 3 opens a week with two rankings. The preselected one has isDefault set, and
        // its label is drawn bold.
        assertEquals(2, rankings.getAdapter().getCount());
        Ranking selected = (Ranking) rankings.getSelectedItem();
        assertEquals(Boolean.TRUE, selected.getOptions().get("isDefault"));
        TextView label = rankings.getSelectedView().findViewById(R.id.tv);
        assertEquals("Ranking 1 – January 4, 2027", label.getText().toString());
        assertEquals(Typeface.BOLD, label.getTypeface().getStyle());
    }

    @Test
    public void statusLabelsColoursAndSeveralEvents() throws Exception {
        EVWeekActivity week = openWeek(weeksPage("viewer", "viewer1"), 3);
        // An athlete entered in more than one event shows "Entered in several events" instead of a
        // single event.
        assertEquals(Arrays.asList(ANNA + ": CSI5*-W Amsterdam NED", "2 Laura Jansen: Entered in several events",
                "3 Lucas Martin: CSI5*-W Amsterdam NED", "4 Sven Larsen", "5 Emma Clarke: CDI-W Amsterdam NED"),
                rows(week).subList(0, 5));
        list(week).getChildAt(1).performClick();
        assertEquals(Arrays.asList(ANNA + ": Definite", "2 Laura Jansen: Entered", "3 Lucas Martin: Waiting list",
                "4 Sven Larsen: Not entered"), rows(week).subList(0, 4));
        // Colour i is checked against list child i + 1, matching rows 0 to 3: Definite, Entered,
        // Waiting list, Not entered.
        int[] colours = {R.color.status_definite, R.color.status_accepted, R.color.status_pending_addition, R.color.not_entered};
        for (int i = 0; i < colours.length; i++)
            assertEquals(week.getResources().getColor(colours[i]),
                    ((ColorDrawable) list(week).getChildAt(i + 1).findViewById(R.id.vStatus).getBackground()).getColor());
    }

    @Test
    public void oneEventShowsPotentialPositionRanges() throws Exception {
        // The OC member's single event (91) is preselected, every athlete ranked is shown.
        EVWeekActivity week = openWeek(weeksPage("ocmember", "ocmember1"), 1);
        assertEquals(Arrays.asList(ANNA + ": CSI5*-W Mechelen BEL", LUCAS + ": CSI5*-W Mechelen BEL", "3 Laura Jansen: 3rd",
                "4 Sven Larsen: CSI5*-W Mechelen BEL", "5 Sofia Rossi: 4th - 5th", "6 Emma Clarke: 4th - 6th",
                "7 Claire Dubois: -", "8 Hamad Al Marri: 4th - 7th", "9 Jack Taylor: 4th - 8th", "10 Mia Keller: 4th - 9th"), rows(week));
    }

    @Test
    public void athleteWithoutEntrySeesOnlyHerOwnPositions() throws Exception {
        RootActivity root = weeksPage("sofia", "athlete5");
        assertEquals(Arrays.asList("2027, week 3"), weeks(root));
        EVWeekActivity week = openWeek(root, 1);
        // Her own rows load on their own, so the test waits until both events are there.
        Screens.idleUntil(() -> myRows(week).size() == 2, 10000);
        assertEquals(Arrays.asList("CSI5*-W - Amsterdam - NED: 3rd - 4th", "CDI-W - Amsterdam - NED: 3rd - 4th"), myRows(week));
        chooseRanking(week, 1);
        // With ranking 1 her CDI-W range moves from "3rd - 4th" to "2nd - 3rd"; the CSI5*-W range
        // stays the same.
        assertEquals(Arrays.asList("CSI5*-W - Amsterdam - NED: 3rd - 4th", "CDI-W - Amsterdam - NED: 2nd - 3rd"), myRows(week));

        // Waiting list filtered on her event: her own row gives her position, nobody else's shows.
        selectEvents(week, Activity::onBackPressed, 0);
        List<String> rows = rows(week);
        // rows.get(4) is list child 5, because rows() starts at child 1; that child has the light
        // grey background.
        assertEquals("4 Sven Larsen", rows.get(3));
        assertEquals("5 Sofia Rossi: Your position: 2nd - 3rd", rows.get(4));
        assertEquals(week.getResources().getColor(R.color.lightGray), ((ColorDrawable) list(week).getChildAt(5).getBackground()).getColor());
    }

    @Test
    public void leavingBeforeTheEntriesArriveDoesNotCrash() throws Exception {
        RootActivity root = weeksPage("anna", "athlete1");
        shadowOf((ListView) EVWeeksFragment.mContext.getView().findViewById(R.id.listView)).performItemClick(1);
        ActivityController<EVWeekActivity> controller = Robolectric.buildActivity(EVWeekActivity.class, shadowOf(root).getNextStartedActivity()).setup();
        EVWeekActivity week = controller.get();
        Screens.idleUntil(() -> page(week, EVMyInvitationFragment.class) != null && rows(week).size() > 0, 10000);
        // The user picks the other ranking and leaves before its entries arrive.
        Spinner rankings = week.findViewById(R.id.spRankings);
        // The listener is called directly with position 1, so the new load starts without waiting.
        // The activity is then destroyed before that load can answer.
        rankings.getOnItemSelectedListener().onItemSelected(rankings, null, 1, 1);
        controller.pause().stop().destroy();
        // Answers come back in order: once this one is in, the screen's own have landed.
        AtomicBoolean answered = new AtomicBoolean();
        // The test passes if nothing throws while the late answers land after the screen is gone.
        User.getInstance().requestEntryViewerEntriesRanking(week.getSelectedRanking(), week.getYear(), week.getWeekNumber(),
                (success, data) -> answered.set(true), false);
        Screens.idleUntil(answered::get, 10000);
        Screens.quiet();
    }

    @Test
    public void rotatedWeekStillLoadsAndSearches() throws Exception {
        RootActivity root = weeksPage("viewer", "viewer1");
        shadowOf((ListView) EVWeeksFragment.mContext.getView().findViewById(R.id.listView)).performItemClick(1);
        ActivityController<EVWeekActivity> controller = Robolectric.buildActivity(EVWeekActivity.class, shadowOf(root).getNextStartedActivity()).setup();
        Screens.idleUntil(() -> rows(controller.get()).size() > 0, 10000);
        // recreate() builds a new activity instance, as on rotation; the test waits for that
        // instance's rows before searching it.
        EVWeekActivity week = controller.recreate().get();
        Screens.idleUntil(() -> rows(week).size() > 0, 10000);
        ((SearchView) search(week).getActionView().findViewById(R.id.searchView)).setQuery("BER", false);
        assertEquals(Arrays.asList("Anna Berger"), names(week));
    }

    @Test
    public void leavingBeforeTheRankingsArriveLeavesNoDialog() throws Exception {
        RootActivity root = weeksPage("viewer", "viewer1");
        shadowOf((ListView) EVWeeksFragment.mContext.getView().findViewById(R.id.listView)).performItemClick(1);
        Intent intent = shadowOf(root).getNextStartedActivity();
        // The activity is set up and destroyed at once inside Screens.withLateServer. No dialog
        // may be left showing afterwards.
        Screens.withLateServer(() -> {
            Robolectric.buildActivity(EVWeekActivity.class, intent).setup().pause().stop().destroy();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        });
        Screens.quiet();
    }

    @Test
    public void missingWeekClosesTheScreens() throws Exception {
        RootActivity root = weeksPage("viewer", "viewer1");
        // Position 0 leaves SportApp's evWeek null. Both activities built after that finish during
        // onCreate, including EVSelectEventActivity built with no intent.
        shadowOf((ListView) EVWeeksFragment.mContext.getView().findViewById(R.id.listView)).performItemClick(0);
        assertNull(SportApp.getInstance().evWeek);
        // Android does not go on past onCreate with an activity that finishes there.
        assertTrue(Robolectric.buildActivity(EVWeekActivity.class, shadowOf(root).getNextStartedActivity()).create().get().isFinishing());
        assertTrue(Robolectric.buildActivity(EVSelectEventActivity.class).create().get().isFinishing());
    }

    @Test
    public void failedRankingsLeaveAnEmptySpinner() throws Exception {
        RootActivity root = weeksPage("viewer", "viewer1");
        shadowOf((ListView) EVWeeksFragment.mContext.getView().findViewById(R.id.listView)).performItemClick(1);
        // Logging out after the tap but before the week is built makes its rankings request fail.
        // The spinner then has no adapter, and the list has no rows.
        User.getInstance().logout();
        EVWeekActivity week = Robolectric.buildActivity(EVWeekActivity.class, shadowOf(root).getNextStartedActivity()).setup().get();
        Screens.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000);
        assertNull(((Spinner) week.findViewById(R.id.spRankings)).getAdapter());
        assertEquals(0, list(week).getAdapter() == null ? 0 : list(week).getAdapter().getCount());
    }
}
