/*
 * Robolectric tests that drive the invitations list screen and the screens it starts, as several
 * seeded users. They cover the sent and received lists, person search, sending and cancelling
 * invitations, access and visibility changes, and error paths. Most tests go through open(), which
 * fills the ctl field and waits until the first load is done. After a started screen finishes,
 * back() replays pause and resume, and pull() forces a reload from the server. Started screens are
 * not launched automatically: started() takes the recorded intent and builds that activity from
 * it. Tests that add invitations remove them again in a finally block.
 */
package org.velvolor.sportapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.velvolor.sportapp.classes.AccessEntries;
import org.velvolor.sportapp.classes.Invitation;
import org.velvolor.sportapp.classes.Person;
import org.velvolor.sportapp.classes.SportApp;
import org.velvolor.sportapp.classes.User;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

/** Invitations as anna (athlete, may send invitations), against the test server. */
@RunWith(RobolectricTestRunner.class)
public class InvitationsJobsTest {
    /**
     * Controller of the list screen under test, set by open() or built directly. titles, row,
     * back, pull, pick and newPersonForm all read it, so they need a screen to be open first.
     */
    private ActivityController<InvitationsActivity> ctl;

    @Before
    public void freshDatabase() throws Exception {
        Screens.freshDatabase();
    }

    /**
     * Resets the SportApp and User singletons after each test. The isLogged check in open() then
     * starts from the reset User rather than the previous test's session.
     */
    @After
    public void tearDown() throws Exception {
        Screens.resetSingletons(SportApp.class, User.class);
    }

    /**
     * Signs in only when User is not already logged in, so a test that signed in earlier (for
     * example to call send) keeps that session. setup() runs the activity through create, start
     * and resume, and waitLoaded then blocks for up to 10000 ms.
     */
    private InvitationsActivity open(String user, String password) throws Exception {
        if (!User.getInstance().isLogged()) Screens.signIn(user, password);
        ctl = Robolectric.buildActivity(InvitationsActivity.class).setup();
        waitLoaded();
        return ctl.get();
    }

    private void waitLoaded() throws Exception {
        PullToRefreshLayout ptr = ctl.get().findViewById(R.id.ptrLayoutInvitations);
        // A load counts as finished only when pull-to-refresh has stopped and the latest dialog is
        // not a showing ProgressDialog. The condition covers both loading indicators.
        Screens.idleUntil(() -> !ptr.isRefreshing() && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && ShadowDialog.getLatestDialog().isShowing()), 10000);
    }

    /** Back on the list from a screen it started. */
    private void back() throws Exception {
        // Replays leaving and returning to the list. onlyAPullFetchesWhatChangedOnTheServer
        // expects this not to show an invitation sent behind the screen's back, while pull() does
        // show it.
        ctl.pause().resume();
        waitLoaded();
    }

    /** Pulls the list down. */
    private void pull() throws Exception {
        // waitLoaded runs after the gesture, so later assertions see the reloaded list rather than
        // the old one.
        Screens.pull(ctl.get().findViewById(R.id.ptrLayoutInvitations), 100, 100);
        waitLoaded();
    }

    /**
     * Collects the tvTitle texts found under the given list container, such as llSentInvitations
     * or llReceivedInvitations.
     */
    private List<String> titles(int list) {
        return AppRun.texts(ctl.get().findViewById(list), R.id.tvTitle);
    }

    /**
     * Scans only the direct children of the container and compares the first tvTitle text in each.
     * Returns null when no title matches, so a caller that chains findViewById or performClick
     * throws on a missing row.
     */
    private View row(int list, String title) {
        ViewGroup g = ctl.get().findViewById(list);
        for (int i = 0; i < g.getChildCount(); i++)
            if (title.equals(AppRun.texts(g.getChildAt(i), R.id.tvTitle).stream().findFirst().orElse(null))) return g.getChildAt(i);
        return null;
    }

    /**
     * Items are cast to Person and null items are skipped. While a search is loading, the only row
     * is null (searchNeedsThreeLettersAndOnlyTheNewestDelivers asserts this), so names is empty
     * during loading.
     */
    private static List<String> names(AutoCompleteTextView s) {
        List<String> out = new ArrayList<>();
        ListAdapter a = s.getAdapter();
        for (int i = 0; i < a.getCount(); i++)
            if (a.getItem(i) != null) out.add(((Person) a.getItem(i)).getFullName());
        return out;
    }

    /**
     * Focuses the field before setting the text, then waits up to 10000 ms until the expected
     * person is among the adapter's items.
     */
    private AutoCompleteTextView search(String text, String expected) throws Exception {
        AutoCompleteTextView s = ctl.get().findViewById(R.id.actvSearch);
        s.requestFocus();
        s.setText(text);
        Screens.idleUntil(() -> names(s).contains(expected), 10000);
        return s;
    }

    /**
     * getNextStartedActivity takes the intent the screen recorded. The assertion checks the target
     * class before the activity is built from that same intent, so the new screen receives its
     * extras. With no recorded start, next is null and the test throws.
     */
    private <T extends Activity> T started(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Robolectric reports the window GONE, so the platform never opens the dropdown itself. */
    private static ListView dropDown(AutoCompleteTextView s) {
        // The popup's ListView is read through reflection on the private mPopup field, so its rows
        // can be clicked directly.
        s.showDropDown();
        Screens.settle();
        return ((ListPopupWindow) ReflectionHelpers.getField(s, "mPopup")).getListView();
    }

    /** Taps the suggestion with that name; returns the details screen it opens. */
    private InvitationDetailsActivity pick(AutoCompleteTextView s, String name) {
        ListView rows = dropDown(s);
        // The position comes from names(), which skips null items. It matches the adapter position
        // only while no null row comes before the person.
        int i = names(s).indexOf(name);
        rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, 0);
        return started(ctl.get(), InvitationDetailsActivity.class);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void select(Activity a, int spinner, int position) {
        ((Spinner) a.findViewById(spinner)).setSelection(position);
        Screens.settle();
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Waits for the latest alert dialog to be showing with exactly this message text, compared
     * through toString. The confirmation messages are built from string resources with
     * String.format.
     */
    private static AlertDialog alertSays(String message) throws Exception {
        Screens.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 10000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * settle() runs the button's handler before the test goes on, for example the finishing of the
     * details screen.
     */
    private static void ok(AlertDialog d) {
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Screens.settle();
    }

    /** Sends (or cancels) through the app's classes, bypassing the screen and User's lists. */
    private static void send(int feiId, String first, String family) throws Exception {
        Person p = new Person();
        p.setFeiId(feiId);
        p.setFirstName(first);
        p.setFamilyName(family);
        Invitation inv = Invitation.newInvitationToPerson(p);
        inv.setConnection(5);
        Boolean[] done = {null};
        inv.sendInvitation((String) null, s -> done[0] = s);
        Screens.idleUntil(() -> done[0] != null, 10000);
        assertTrue(done[0]);
    }

    private static void cancel(String fullName) throws Exception {
        // Iterates over a copy, so the loop is unaffected if cancelling changes the live sent
        // list. Every entry with that full name is cancelled and each is waited on; the result is
        // not asserted, and nothing happens when no entry matches.
        for (Invitation inv : new ArrayList<>(User.getInstance().getInvitationsSent()))
            if (inv.getPerson().getFullName().equals(fullName)) {
                Boolean[] done = {null};
                inv.cancelInvitation(s -> done[0] = s);
                Screens.idleUntil(() -> done[0] != null, 10000);
            }
    }

    @Test
    public void sidebarOpensSentAndReceivedInvitations() throws Exception {
        Screens.signIn("anna", "athlete1");
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        ListView side = root.findViewById(R.id.lvSideBar);
        // Position 1 in the sidebar is the item expected to open the invitations screen.
        side.performItemClick(side.getAdapter().getView(1, null, side), 1, 0);
        InvitationsActivity a = started(root, InvitationsActivity.class);
        Screens.idleUntil(() -> a.findViewById(R.id.llReceived).isShown(), 10000);
        assertTrue(a.findViewById(R.id.llSend).isShown());
        // containsAll allows more rows than the seeded names. Titles read family name first, for
        // example "Clarke Emma".
        assertTrue(AppRun.texts(a.findViewById(R.id.llSentInvitations), R.id.tvTitle).containsAll(List.of("Clarke Emma", "Becker Tom", "Brown Oliver")));
        assertTrue(AppRun.texts(a.findViewById(R.id.llReceivedInvitations), R.id.tvTitle).containsAll(List.of("Martin Lucas", "Larsen Sven")));
        assertFalse(a.findViewById(R.id.tvNoResult).isShown());
    }

    @Test
    public void typingANameListsMatchingPersons() throws Exception {
        open("anna", "athlete1");
        // Four letters, above the three-letter minimum tested below.
        AutoCompleteTextView s = search("webe", "Weber Julia");
        ListView rows = dropDown(s);
        View row = rows.getAdapter().getView(names(s).indexOf("Weber Julia"), null, rows);
        // The second line of a suggestion shows the person's id and country code, for example
        // "20006 - AUT".
        assertEquals("20006 - AUT", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        assertFalse(names(s).contains("Berger Anna"));
    }

    @Test
    public void invitingAFoundPersonWithTheirEmailAddsThemToSent() throws Exception {
        open("anna", "athlete1");
        InvitationDetailsActivity d = pick(search("webe", "Weber Julia"), "Weber Julia");
        try {
            assertEquals("Weber Julia", ((TextView) d.findViewById(R.id.tvInvitationTitle)).getText().toString());
            EditText email = d.findViewById(R.id.etEmailAddress);
            assertTrue(email.isShown());
            email.setText("julia.weber@mail.example");
            select(d, R.id.spConnection, 4);
            d.findViewById(R.id.btSubmit).performClick();
            // The confirmation names the person first name first ("Julia Weber"), while list
            // titles put the family name first ("Weber Julia").
            AlertDialog sent = alertSays(String.format(str(R.string.invitation_sent_confirmation), "Julia Weber"));
            assertFalse(shadowOf(sent).isCancelable());
            ok(sent);
            assertTrue(d.isFinishing());
            // The sent list is checked twice: after back() for what the app holds locally, and
            // after pull() for what the server returns.
            back();
            assertTrue(titles(R.id.llSentInvitations).contains("Weber Julia"));
            pull();
            assertTrue(titles(R.id.llSentInvitations).contains("Weber Julia"));
        } finally {
            cancel("Weber Julia");
        }
    }

    /**
     * Spinner values are positions. Position 0 counts as nothing chosen:
     * newPersonFormRefusesGapsAndStaysFilledAfterAFailure gets an error for gender 0 and for
     * connection 0.
     */
    private InviteNewPersonActivity newPersonForm(String first, String family, String email, int gender, int connection) {
        ctl.get().findViewById(R.id.tvInviteNewPerson).performClick();
        InviteNewPersonActivity n = started(ctl.get(), InviteNewPersonActivity.class);
        type(n, R.id.etFirstName, first);
        type(n, R.id.etFamilyName, family);
        type(n, R.id.etEmail, email);
        select(n, R.id.spGender, gender);
        select(n, R.id.spConnection, connection);
        return n;
    }

    @Test
    public void invitingANewPersonWithCountryAddsThemToSent() throws Exception {
        open("anna", "athlete1");
        // The country index below is taken from getCountries(), so the list must be loaded before
        // the picker opens.
        Screens.idleUntil(() -> !SportApp.getInstance().getCountries().isEmpty(), 10000);
        InviteNewPersonActivity n = newPersonForm("Eva", "Novakova", "eva.novakova@mail.example", 2, 1);
        try {
            // Focusing the country field starts CountryActivity for a result. The test builds that
            // screen itself and hands its result back with receiveResult.
            n.findViewById(R.id.etCountry).requestFocus();
            Intent pickCountry = shadowOf(n).getNextStartedActivityForResult().intent;
            CountryActivity c = Robolectric.buildActivity(CountryActivity.class, pickCountry).setup().get();
            ListView countries = c.getListView();
            int cze = SportApp.getInstance().getCountries().indexOf(SportApp.getInstance().getCountry("CZE"));
            // The country's list position is passed as both position and id.
            countries.performItemClick(countries.getAdapter().getView(cze, null, countries), cze, cze);
            assertTrue(c.isFinishing());
            shadowOf(n).receiveResult(pickCountry, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
            assertEquals("Czechia (CZE)", ((EditText) n.findViewById(R.id.etCountry)).getText().toString());
            n.findViewById(R.id.btSubmit).performClick();
            ok(alertSays(String.format(str(R.string.invitation_sent_confirmation), "Eva Novakova")));
            assertTrue(n.isFinishing());
            back();
            pull();
            View row = row(R.id.llSentInvitations, "Novakova Eva");
            // The sent row's description shows the chosen country's code.
            assertEquals("CZE", ((TextView) row.findViewById(R.id.tvDescription)).getText().toString());
        } finally {
            cancel("Novakova Eva");
        }
    }

    @Test
    public void accessChangedOnASentInvitationShowsAfterARefresh() throws Exception {
        open("anna", "athlete1");
        row(R.id.llSentInvitations, "Clarke Emma").performClick();
        InvitationDetailsActivity d = started(ctl.get(), InvitationDetailsActivity.class);
        // For this seeded invitation the connection is shown as the owner label, and the
        // connection spinner is hidden.
        assertEquals(str(R.string.connection_owner), ((TextView) d.findViewById(R.id.tvConnection)).getText().toString());
        assertFalse(d.findViewById(R.id.spConnection).isShown());
        CheckBox access = d.findViewById(R.id.cbAccess);
        assertFalse(access.isChecked());
        access.performClick();
        // Waits for the dialog shown by the access change to close before leaving the screen.
        Screens.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000);
        d.finish();
        back();
        pull();
        row(R.id.llSentInvitations, "Clarke Emma").performClick();
        d = started(ctl.get(), InvitationDetailsActivity.class);
        access = d.findViewById(R.id.cbAccess);
        // After a pull the reopened details show the access saved on the server. Unticking again
        // puts the seeded state back; the last check only asserts the type of the latest alert
        // dialog.
        assertTrue(access.isChecked());
        access.performClick();
        Screens.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
    }

    @Test
    public void cancellingASentInvitationRemovesItFromSent() throws Exception {
        // Signs in first so send() has a session; open() then keeps that session. The test cancels
        // the invitation itself, so no finally block is needed.
        Screens.signIn("anna", "athlete1");
        send(20003, "Marta", "Silva");
        open("anna", "athlete1");
        row(R.id.llSentInvitations, "Silva Marta").performClick();
        InvitationDetailsActivity d = started(ctl.get(), InvitationDetailsActivity.class);
        d.findViewById(R.id.btSubmit).performClick();
        AlertDialog confirm = alertSays(str(R.string.confirm_cancel_invitation));
        confirm.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The details screen finishes only after the server answers, hence the wait rather than an
        // immediate check.
        Screens.idleUntil(d::isFinishing, 10000);
        back();
        assertFalse(titles(R.id.llSentInvitations).contains("Silva Marta"));
        pull();
        assertFalse(titles(R.id.llSentInvitations).contains("Silva Marta"));
    }

    @Test
    public void untickingAReceivedInvitationHidesItInMe() throws Exception {
        open("anna", "athlete1");
        CheckBox visible = row(R.id.llReceivedInvitations, "Larsen Sven").findViewById(R.id.cbVisible);
        assertTrue(visible.isChecked());
        visible.performClick();
        List<String> shown = new ArrayList<>();
        // Unticking updates User's visible received invitations at once, before any pull.
        for (AccessEntries e : User.getInstance().getInvitationsReceivedVisibles()) shown.add(e.getPerson().getFullName());
        assertTrue(shown.contains("Martin Lucas"));
        assertFalse(shown.contains("Larsen Sven"));
        pull();
        visible = row(R.id.llReceivedInvitations, "Larsen Sven").findViewById(R.id.cbVisible);
        assertFalse(visible.isChecked());
        visible.performClick();
        // Ticking again adds exactly one entry back to the visible list.
        assertEquals(shown.size() + 1, User.getInstance().getInvitationsReceivedVisibles().size());
    }

    @Test
    public void onlyAPullFetchesWhatChangedOnTheServer() throws Exception {
        open("anna", "athlete1");
        // Sent while the list screen is open, so the screen is not told.
        send(20002, "Ines", "Vermeulen");
        try {
            back();
            assertFalse(titles(R.id.llSentInvitations).contains("Vermeulen Ines"));
            pull();
            assertTrue(titles(R.id.llSentInvitations).contains("Vermeulen Ines"));
        } finally {
            cancel("Vermeulen Ines");
        }
    }

    // Rules and error paths

    // Back on the screen while its first load runs: each load takes its own loader away.
    @Test
    public void aResumeOrALeaveDuringTheLoadLeavesNoLoaderUp() throws Throwable {
        // Signs in outside the late-server block so the login itself is answered normally.
        Screens.signIn("anna", "athlete1");
        // The server answers (with a reset) only after the second load started and the screen left.
        Screens.withLateServer(() -> {
            ctl = Robolectric.buildActivity(InvitationsActivity.class).setup();
            // setup() starts the first load and resume starts a second one. Both start before any
            // answer arrives.
            ctl.pause().resume();
            ctl.pause().stop().destroy();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        });
        Screens.quiet();
        // Checks every dialog shown during the test, not only the latest one.
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d.isShowing());
    }

    @Test
    public void sectionsFollowTheRightToSendAndTheInvitationsHeld() throws Exception {
        // This user sees no send or sent sections, only received invitations.
        InvitationsActivity a = open("viewer", "viewer1");
        assertFalse(a.findViewById(R.id.llSend).isShown());
        assertFalse(a.findViewById(R.id.llSent).isShown());
        assertTrue(titles(R.id.llReceivedInvitations).containsAll(List.of("Berger Anna", "Jansen Laura")));
        assertFalse(a.findViewById(R.id.tvNoResult).isShown());
        // Logging out makes the next open() sign in as the other user.
        User.getInstance().logout();
        // This user holds no invitations, so the received section is hidden and tvNoResult shows
        // the no_invitations_view text.
        a = open("fan", "fan123");
        assertFalse(a.findViewById(R.id.llReceived).isShown());
        assertEquals(str(R.string.no_invitations_view), ((TextView) a.findViewById(R.id.tvNoResult)).getText().toString());
    }

    @Test
    public void searchNeedsThreeLettersAndOnlyTheNewestDelivers() throws Throwable {
        InvitationsActivity a = open("anna", "athlete1");
        AutoCompleteTextView s = a.findViewById(R.id.actvSearch);
        s.setText("we");
        // Real time passes here so any delayed search could run. Two letters must still leave no
        // suggestions.
        Thread.sleep(1000);
        Screens.settle();
        assertEquals(0, s.getAdapter().getCount());

        Screens.offline(() -> {
            a.searchPersons("webe");
            // Runs one main-looper task so the loading row is shown before the request fails.
            shadowOf(Looper.getMainLooper()).runOneTask();
            // While loading, the only row is the loader, and a tap on it does nothing.
            assertNull(s.getAdapter().getItem(0));
            // Null views are passed because a tap on the loader row must start no screen.
            s.getOnItemClickListener().onItemClick(null, null, 0, 0);
            assertNull(shadowOf(a).getNextStartedActivity());
            // The failure takes the loader away.
            Screens.idleUntil(() -> s.getAdapter().getCount() == 0, 10000);
        });

        // Two searches are started back to back. Only the newer one ("webe") may fill the
        // suggestions, so after waiting past the first answer no "lars" match may appear.
        a.searchPersons("lars");
        a.searchPersons("webe");
        Screens.idleUntil(() -> names(s).contains("Weber Julia"), 10000);
        Thread.sleep(1000);
        Screens.settle();
        assertFalse(names(s).contains("Larsen Sven"));
    }

    @Test
    public void sendingNeedsAValidEmailThenAConnection() throws Exception {
        open("anna", "athlete1");
        InvitationDetailsActivity d = pick(search("webe", "Weber Julia"), "Weber Julia");
        // Without a domain the address is refused before any connection check.
        type(d, R.id.etEmailAddress, "julia.weber@");
        d.findViewById(R.id.btSubmit).performClick();
        ok(alertSays(str(R.string.please_enter_email)));
        type(d, R.id.etEmailAddress, "julia.weber@mail.example");
        d.findViewById(R.id.btSubmit).performClick();
        // A valid address with no connection chosen gets the connection error, and the screen
        // stays open.
        ok(alertSays(str(R.string.please_select_connection)));
        assertFalse(d.isFinishing());
        d.finish();
        back();
        pull();
        // After the pull the server shows no new invitation from these failed attempts.
        assertFalse(titles(R.id.llSentInvitations).contains("Weber Julia"));
    }

    @Test
    public void newPersonFormRefusesGapsAndStaysFilledAfterAFailure() throws Throwable {
        open("anna", "athlete1");
        // In this form an address without "@" gets the generic please_complete_fields error, not
        // the email error used on the details screen.
        InviteNewPersonActivity n = newPersonForm("Eva", "Novakova", "eva.novakova", 2, 1);
        n.findViewById(R.id.btSubmit).performClick();
        ok(alertSays(str(R.string.please_complete_fields)));
        type(n, R.id.etEmail, "eva.novakova@mail.example");
        // Gender position 0 is treated as a gap as well.
        select(n, R.id.spGender, 0);
        n.findViewById(R.id.btSubmit).performClick();
        ok(alertSays(str(R.string.please_complete_fields)));
        select(n, R.id.spGender, 2);
        select(n, R.id.spConnection, 0);
        n.findViewById(R.id.btSubmit).performClick();
        ok(alertSays(str(R.string.please_select_connection)));
        select(n, R.id.spConnection, 3);
        // Offline, the submit fails with error_generic and the form keeps its values and stays
        // open.
        Screens.offline(() -> {
            n.findViewById(R.id.btSubmit).performClick();
            ok(alertSays(str(R.string.error_generic)));
        });
        assertFalse(n.isFinishing());
        assertEquals("Novakova", ((EditText) n.findViewById(R.id.etFamilyName)).getText().toString());
    }

    @Test
    public void failedChangesKeepTheScreenAndNoLeavesTheInvitation() throws Throwable {
        open("anna", "athlete1");
        row(R.id.llSentInvitations, "Clarke Emma").performClick();
        InvitationDetailsActivity d = started(ctl.get(), InvitationDetailsActivity.class);
        d.findViewById(R.id.btSubmit).performClick();
        // Answering no to the cancel confirmation leaves the invitation in place.
        alertSays(str(R.string.confirm_cancel_invitation)).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        Screens.settle();
        Screens.offline(() -> {
            CheckBox access = d.findViewById(R.id.cbAccess);
            access.performClick();
            ok(alertSays(str(R.string.error_generic)));
            // The test expects the box to stay ticked after the failed access change.
            assertTrue(access.isChecked());
            d.findViewById(R.id.btSubmit).performClick();
            alertSays(str(R.string.confirm_cancel_invitation)).getButton(Dialog.BUTTON_POSITIVE).performClick();
            ok(alertSays(str(R.string.error_generic)));
        });
        assertFalse(d.isFinishing());
        d.finish();
        back();
        pull();
        // After the pull the invitation is still on the server, so neither failed change went
        // through.
        assertTrue(titles(R.id.llSentInvitations).contains("Clarke Emma"));
    }
}
