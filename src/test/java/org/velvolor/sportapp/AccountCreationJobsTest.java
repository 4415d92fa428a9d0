/*
 * Robolectric tests for account creation, from the login screen's create button through the group
 * choice, the new-account form and the match form, plus the country picker, the date picker and
 * the terms links. Helpers build each activity, type into its fields, and pick a country or date
 * by consuming the started intent and handing the result back by hand. Submissions reach a server,
 * so submitAndWait polls until the progress dialog is gone, and each outcome is read from the
 * latest alert dialog. Singletons are reset after every test so a login or loaded list does not
 * carry into the next.
 */
package org.velvolor.sportapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.velvolor.sportapp.classes.SportApp;
import org.velvolor.sportapp.classes.User;
import org.velvolor.sportapp.views.DatePickerFragment;

import java.util.Calendar;

/** Account creation from the login screen, against the test server. */
@RunWith(RobolectricTestRunner.class)
public class AccountCreationJobsTest {
    /**
     * nanoTime in base 36, so user names and e-mails built from it differ between runs.
     */
    private static final String UNIQUE = Long.toString(System.nanoTime(), 36);

    @Before
    public void freshDatabase() throws Exception {
        Screens.freshDatabase();
    }

    @After
    public void tearDown() throws Exception {
        // Drops the SportApp and User instances, so the next test's getInstance builds fresh ones.
        Screens.resetSingletons(SportApp.class, User.class);
    }

    private static String text(int res) {
        return RuntimeEnvironment.getApplication().getString(res);
    }

    /**
     * Robolectric keeps the last alert shown; message() reads it, so each assertion checks the
     * newest alert only.
     */
    private static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message() {
        return shadowOf(alert()).getMessage().toString();
    }

    private static void press(int button) {
        alert().getButton(button).performClick();
        // Lets work posted by the click run before the test looks at the result.
        Screens.settle();
    }

    private static void touch(View v) {
        // The country and date fields are driven by a down-up touch pair here, not by
        // performClick.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /** The ACGroupsActivity the login screen's create button starts, with the given rows ticked. */
    private static ACGroupsActivity groups(int... rows) {
        // After taking the for-result start, the same start is also taken from the plain
        // started-activity list, so it is not returned by a later getNextStartedActivity. Then
        // ACGroupsActivity is built from the intent.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btCreate).performClick();
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(ACGroupsActivity.REQUEST_CODE, started.requestCode);
        shadowOf(login).getNextStartedActivity();
        ACGroupsActivity a = Robolectric.buildActivity(ACGroupsActivity.class, started.intent).setup().get();
        LinearLayout ll = a.findViewById(R.id.llGroups);
        for (int row : rows)
            ll.getChildAt(row).findViewById(R.id.ctv).performClick();
        a.findViewById(R.id.btNext).performClick();
        return a;
    }

    /** Picks the country with this NOC through CountryActivity, started by a tap on the field. */
    private static void pickCountry(Activity a, String noc) throws Exception {
        touch(a.findViewById(R.id.etCountry));
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(CountryActivity.REQUEST_CODE, started.requestCode);
        // The countries load asynchronously; the position picked below comes from that same list,
        // so it must be filled first.
        Screens.idleUntil(() -> !SportApp.getInstance().getCountries().isEmpty(), 10000);
        CountryActivity c = Robolectric.buildActivity(CountryActivity.class, started.intent).setup().get();
        ListView list = c.getListView();
        int pos = SportApp.getInstance().getCountries().indexOf(SportApp.getInstance().getCountry(noc));
        list.performItemClick(null, pos, pos);
        assertTrue(c.isFinishing());
        // The finished picker's result is handed back by hand through receiveResult.
        shadowOf(a).receiveResult(started.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
    }

    /** Picks a date through the DatePickerFragment a tap on the date field opens. */
    private static DatePickerDialog pickDate(FragmentActivity a, int y, int m, int d) {
        touch(a.findViewById(R.id.etDateOfBirth));
        Screens.settle();
        // The picker is found by its "datePicker" tag. DatePicker months count from 0, so month 2
        // is the third month.
        DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("datePicker");
        DatePickerDialog dialog = (DatePickerDialog) f.getDialog();
        dialog.updateDate(y, m, d);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle();
        return dialog;
    }

    private static void submitAndWait(Activity a) throws Exception {
        a.findViewById(R.id.btSubmit).performClick();
        // Returns once the latest dialog is no longer a progress dialog, meaning the server
        // answered; it gives up after 10 s.
        Screens.idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 10000);
    }

    private static ACNewAccountActivity newAccount(String user, String email, String pw, String confirm) throws Exception {
        // The intent's group extra is 4096, the value groupsRouteToTheMatchingForm sees sent to
        // this form.
        ACNewAccountActivity a = Robolectric.buildActivity(ACNewAccountActivity.class,
                new Intent().putExtra(ACGroupsActivity.extraGroup, 4096)).setup().get();
        ((Spinner) a.findViewById(R.id.spGender)).setSelection(2);
        type(a, R.id.etFirstName, "Nora");
        type(a, R.id.etFamilyName, "Fan");
        type(a, R.id.etUserName, user);
        type(a, R.id.etEmail, email);
        type(a, R.id.etPassword, pw);
        type(a, R.id.etConfirmPassword, confirm);
        pickDate(a, 1990, 2, 5);
        pickCountry(a, "NED");
        return a;
    }

    private static ACMatchActivity match(String first, String family, String email, String noc) throws Exception {
        ACMatchActivity a = Robolectric.buildActivity(ACMatchActivity.class).setup().get();
        type(a, R.id.etFirstName, first);
        type(a, R.id.etFamilyName, family);
        type(a, R.id.etEmail, email);
        pickDate(a, 1992, 4, 1);
        pickCountry(a, noc);
        return a;
    }

    private static void login(String id, String password, boolean expected) throws Exception {
        // done[0] means finished and done[1] means succeeded. stayLogged is false, so no session
        // is stored between tests.
        boolean[] done = {false, false};
        User.getInstance().login(id, password, false, new User.LoginListener() {
            @Override public void onSuccess() { done[0] = done[1] = true; }
            @Override public void onFailed(boolean down) { done[0] = true; }
        });
        Screens.idleUntil(() -> done[0], 10000);
        assertEquals(expected, done[1]);
    }

    // A fan/press mask goes to the new-account form (result forwarded), any other to the match form.
    @Test
    public void groupsRouteToTheMatchingForm() {
        // Ticking rows 6 and 7 sends 2048 | 4096 on to the next form.
        ACGroupsActivity a = groups(6, 7);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ACNewAccountActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2048 | 4096, next.getIntExtra(ACGroupsActivity.extraGroup, 0));
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertTrue(a.isFinishing());

        // Rows 0 and 6 together lead to the match form instead.
        a = groups(0, 6);
        assertEquals(ACMatchActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rowsShowTheGroupsAndNothingTickedAsksForOne() {
        ACGroupsActivity a = groups(0, 0);
        LinearLayout ll = a.findViewById(R.id.llGroups);
        // Eight rows, first the athlete group and last the fan group.
        assertEquals(8, ll.getChildCount());
        assertEquals(text(R.string.group_athlete), ((TextView) ll.getChildAt(0).findViewById(R.id.ctv)).getText().toString());
        assertEquals(text(R.string.group_fan), ((TextView) ll.getChildAt(7).findViewById(R.id.ctv)).getText().toString());
        assertEquals(text(R.string.please_select_one_group), message());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());
    }

    // The form creates the account, hands back e-mail and password, and the account logs in.
    @Test
    public void newAccountIsCreatedAndCanLogIn() throws Exception {
        String email = "nora." + UNIQUE + "@mail.example";
        ACNewAccountActivity a = newAccount("nora" + UNIQUE, email, "secret12", "secret12");
        LinearLayout disc = a.findViewById(R.id.llDisc);
        disc.getChildAt(0).findViewById(R.id.ctv).performClick();
        disc.getChildAt(1).findViewById(R.id.ctv).performClick();
        submitAndWait(a);
        assertEquals(text(R.string.your_account_has_been_created), message());
        // Ticking discipline rows 0 and 1 sets the discipline filter to 1 | 2.
        assertEquals(1 | 2, SportApp.getInstance().getFilterDisciplines());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertEquals(ACGroupsActivity.RESULT_CODE_ACCOUNT_CREATED, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(email, result.getStringExtra(ACNewAccountActivity.extraEmail));
        // Logging in with the returned e-mail and password proves the account exists on the
        // server.
        login(email, result.getStringExtra(ACNewAccountActivity.extraPassword), true);
        assertEquals("Nora", User.getInstance().getFirstName());
    }

    @Test
    public void formChecksFieldsEmailAndPasswordsInOrder() throws Exception {
        // Each submit fixes the previous error, which shows the checks run in order: empty field,
        // e-mail format, password match, then length. Lengths 5 and 31 both fall outside 6 to 30,
        // so both give the same message.
        ACNewAccountActivity a = newAccount("", "x@mail.example", "secret12", "secret12");
        submitAndWait(a);
        assertEquals(text(R.string.please_complete_fields), message());
        type(a, R.id.etUserName, "someone");
        type(a, R.id.etEmail, "not-an-email");
        submitAndWait(a);
        assertEquals(text(R.string.email_address_invalid), message());
        type(a, R.id.etEmail, "x@mail.example");
        type(a, R.id.etConfirmPassword, "secret13");
        submitAndWait(a);
        assertEquals(text(R.string.passwords_do_not_match), message());
        String tooLong = String.format(text(R.string.password_min_max_length), 6, 30);
        for (String pw : new String[]{"short", "0123456789012345678901234567890"}) {
            type(a, R.id.etPassword, pw);
            type(a, R.id.etConfirmPassword, pw);
            submitAndWait(a);
            assertEquals(tooLong, message());
        }
        assertFalse(a.isFinishing());
    }

    @Test
    public void takenUserNameOrEmailIsTold() throws Exception {
        // The user name is taken on the server. The e-mail in different letter case also counts as
        // taken, and the final failed login shows that no account was created.
        ACNewAccountActivity a = newAccount("anna", "other." + UNIQUE + "@mail.example", "secret12", "secret12");
        submitAndWait(a);
        assertEquals(text(R.string.create_account_username_used), message());
        type(a, R.id.etUserName, "other" + UNIQUE);
        type(a, R.id.etEmail, "ANNA.berger@mail.example");
        submitAndWait(a);
        assertEquals(text(R.string.create_account_email_used), message());
        assertFalse(a.isFinishing());
        login("other" + UNIQUE, "secret12", false);
    }

    // A known person is matched; an unknown one may ask for a new record, which then matches.
    @Test
    public void knownPersonIsMatched() throws Exception {
        ACMatchActivity a = match("Lucas", "Martin", "lucas@mail.example", "FRA");
        submitAndWait(a);
        assertEquals(text(R.string.register_confirmation), message());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void unknownPersonAsksForANewRecordThenMatches() throws Exception {
        String family = "Novak" + UNIQUE;
        ACMatchActivity a = match("Ivo", family, "ivo@mail.example", "CZE");
        // Negative keeps the form open. A second submit followed by positive asks for a new
        // record, and the same data then matches.
        submitAndWait(a);
        assertEquals(text(R.string.register_no_match), message());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(a.isFinishing());
        submitAndWait(a);
        press(DialogInterface.BUTTON_POSITIVE);
        Screens.idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 10000);
        assertEquals(text(R.string.confirm_new_account), message());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());

        a = match("Ivo", family, "ivo@mail.example", "CZE");
        submitAndWait(a);
        assertEquals(text(R.string.register_confirmation), message());
    }

    @Test
    public void emptyFieldOrInvalidEmailIsRefusedBeforeSending() throws Exception {
        ACMatchActivity a = match("", "Martin", "lucas@mail.example", "FRA");
        // Both errors are caught before any request, as no progress dialog appears.
        a.findViewById(R.id.btSubmit).performClick();
        assertEquals(text(R.string.register_invalid_form), message());
        type(a, R.id.etFirstName, "Lucas");
        type(a, R.id.etEmail, "lucas@");
        a.findViewById(R.id.btSubmit).performClick();
        assertEquals(text(R.string.register_invalid_form), message());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    // The terms and the privacy policy open in the web view, each screen with its own site.
    @Test
    public void termsAndPrivacyOpenInTheWebView() {
        Activity[] screens = {Robolectric.buildActivity(ACMatchActivity.class).setup().get(),
                Robolectric.buildActivity(ACNewAccountActivity.class).setup().get()};
        String[] hosts = {"http://www.equestrian.example/", "http://www.sportbody.example/"};
        // On each screen, both spans open WebViewActivity with the span text as title and that
        // screen's own site plus a path as url.
        for (int i = 0; i < 2; i++) {
            TextView tv = screens[i].findViewById(R.id.tvTermsConditions);
            ClickableSpan[] spans = ((Spanned) tv.getText()).getSpans(0, tv.length(), ClickableSpan.class);
            assertEquals(2, spans.length);
            String[] expected = {text(R.string.terms), hosts[i] + "terms-conditions", text(R.string.privacy_policy), hosts[i] + "privacy-policy"};
            for (int s = 0; s < 2; s++) {
                Spanned t = (Spanned) tv.getText();
                assertEquals(expected[2 * s], t.subSequence(t.getSpanStart(spans[s]), t.getSpanEnd(spans[s])).toString());
                spans[s].onClick(tv);
                Intent web = shadowOf(screens[i]).getNextStartedActivity();
                assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
                assertEquals(expected[2 * s], web.getStringExtra("title"));
                assertEquals(expected[2 * s + 1], web.getStringExtra("url"));
            }
        }
    }

    // The country list shows names with their NOC; the pick fills the field, a back keeps it.
    @Test
    public void pickedCountryFillsTheField() throws Exception {
        ACMatchActivity a = Robolectric.buildActivity(ACMatchActivity.class).setup().get();
        pickCountry(a, "GER");
        EditText field = a.findViewById(R.id.etCountry);
        assertEquals("Germany (GER)", field.getText().toString());

        touch(field);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        CountryActivity c = Robolectric.buildActivity(CountryActivity.class, started.intent).setup().get();
        // The first row's second line shows the first country's NOC.
        View row = c.getListView().getAdapter().getView(0, null, c.getListView());
        assertEquals(SportApp.getInstance().getCountries().get(0).getNocCode(),
                ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        // A cancelled pick keeps the field, and a new touch starts the picker again.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Germany (GER)", field.getText().toString());
        touch(field);
        assertNotNull(shadowOf(a).getNextStartedActivityForResult());
    }

    // A rotation while the picker is open brings the form back with its picker.
    @Test
    public void openDatePickerSurvivesARotation() {
        ActivityController<ACNewAccountActivity> form = Robolectric.buildActivity(ACNewAccountActivity.class).setup();
        touch(form.get().findViewById(R.id.etDateOfBirth));
        Screens.settle();
        // After recreate the fragment is restored under its tag.
        form.recreate();
        Screens.settle();
        assertTrue(form.get().getSupportFragmentManager().findFragmentByTag("datePicker") instanceof DatePickerFragment);
    }

    // The picker opens once, allows no future date, fills the field and reopens on the date picked.
    @Test
    public void pickedDateFillsTheFieldAndReopensOnIt() throws Exception {
        ACNewAccountActivity a = Robolectric.buildActivity(ACNewAccountActivity.class).setup().get();
        DatePickerDialog first = pickDate(a, 1990, 2, 5);
        // The maximum date is no later than now.
        assertTrue(first.getDatePicker().getMaxDate() <= System.currentTimeMillis());
        Calendar c = Calendar.getInstance();
        c.set(1990, 2, 5);
        assertEquals(SportApp.formatDate(c.getTime()), ((EditText) a.findViewById(R.id.etDateOfBirth)).getText().toString());

        // Two touches still leave a single picker fragment, and it reopens on the date picked
        // before.
        touch(a.findViewById(R.id.etDateOfBirth));
        touch(a.findViewById(R.id.etDateOfBirth));
        Screens.settle();
        assertEquals(1, a.getSupportFragmentManager().getFragments().size());
        Dialog second = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("datePicker")).getDialog();
        assertEquals(1990, ((DatePickerDialog) second).getDatePicker().getYear());
        assertEquals(2, ((DatePickerDialog) second).getDatePicker().getMonth());
    }
}
