/*
 * Drives RootActivity, LoginActivity and the activities they start under Robolectric against the
 * stub API server. It checks the sidebar, the action-bar tabs, login and logout, the results
 * filter drawer, and the Home page's news, rankings carousel and social links. Each test builds
 * its activities anew, and the @Before and @After pair drops the database helper and the SportApp
 * and User singletons, so that one test's login, filters or late answers never reach the next.
 * Helpers find views by id or by resource text and tap rows and tabs. After each tap they call
 * Screens.settle or Screens.idleUntil, so that animations and background requests land before the
 * assertions read the screen.
 */
package org.velvolor.sportapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.velvolor.sportapp.classes.SportApp;
import org.velvolor.sportapp.classes.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The shell and Home, from RootActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class ShellHomeJobsTest {
    /**
     * Controller of the RootActivity made by root(). logInFromRoot and
     * eachResumeKeepsOnlyTheCurrentRankingPages drive its lifecycle through this field, so root()
     * must run before either of them.
     */
    private ActivityController<RootActivity> ctl;

    /**
     * Runs before every test, because a late answer of the previous test may have rebuilt the
     * database helper on that test's closed application.
     */
    @Before
    public void freshDatabase() throws Exception {
        Screens.freshDatabase();
    }

    /**
     * Waits for pending answers, then clears SportApp, User and the database helper, so that a
     * login or a filter made here is gone in the next test.
     */
    @After
    public void reset() throws Exception {
        Screens.resetSingletons(SportApp.class, User.class);
    }

    private RootActivity root() {
        // setup() takes the activity through create, start, resume and visible, so its action bar,
        // pager and sidebar are already laid out when it is returned.
        ctl = Robolectric.buildActivity(RootActivity.class).setup();
        return ctl.get();
    }

    private static String str(int id) {
        // Resolves resource text through the test application, so assertions compare against the
        // app's own strings rather than literals.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static ListAdapter side(RootActivity a) {
        // The sidebar's adapter: the tests read position 0 as the header and the last position as
        // the footer.
        return ((ListView) a.findViewById(R.id.lvSideBar)).getAdapter();
    }

    private static void row(RootActivity a, int i) {
        ListView lv = a.findViewById(R.id.lvSideBar);
        // Builds the row view from the adapter and passes it to performItemClick, which calls the
        // list's click listener as a tap would, with position i and row id 0; settle then lets the
        // drawer and page changes finish.
        lv.performItemClick(side(a).getView(i, null, lv), i, 0);
        Screens.settle();
    }

    private static ArrayList<View> withText(android.app.Activity a, int id) {
        ArrayList<View> views = new ArrayList<>();
        // Collects every view in the window whose text contains the resource string, so callers
        // can count or identify the matches.
        a.getWindow().getDecorView().findViewsWithText(views, str(id), View.FIND_VIEWS_WITH_TEXT);
        return views;
    }

    private static void tab(RootActivity a, int i) {
        // The action bar's custom view holds one group per tab, and the first child of each group
        // takes the click: tab(a, 4) taps the fifth group's first child.
        ViewGroup bar = (ViewGroup) a.getActionBar().getCustomView();
        ((ViewGroup) bar.getChildAt(i)).getChildAt(0).performClick();
        Screens.settle();
    }

    private static String title(RootActivity a) {
        TextView tv = a.findViewById(R.id.tvPageTitle);
        // Yields null while the title view is hidden, so the tests' assertNull(title(a)) checks
        // that the page is shown without a title.
        return tv.isShown() ? tv.getText().toString() : null;
    }

    private static ViewPager pager(RootActivity a) {
        return a.findViewById(R.id.pager);
    }

    private static void type(LoginActivity l, String id, String password) {
        ((TextView) l.findViewById(R.id.etFeiId)).setText(id);
        ((TextView) l.findViewById(R.id.etPassword)).setText(password);
        // Fills both fields and taps login; emptyFieldsDoNothingAndAFailedLoginSaysWhy relies on
        // an empty field stopping the request before any dialog opens.
        l.findViewById(R.id.btLogin).performClick();
    }

    /** Logs in on the login screen Root has just opened, then comes back to Root. */
    private void logInFromRoot(String id, String password) throws Exception {
        // Robolectric only records the started intent, so the login screen is built from it by
        // hand, and Root is paused and stopped as it would be while covered.
        Intent next = shadowOf(ctl.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        ctl.pause().stop();
        // Built from the recorded intent, so any extras Root passed reach the login screen.
        LoginActivity l = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        type(l, id, password);
        // The login answer comes on a real background thread; idleUntil pumps the main looper
        // until the screen finishes itself, failing after 10 s.
        Screens.idleUntil(l::isFinishing, 10000);
        // restart and resume give Root the callbacks it gets when the login screen closes over it,
        // so the assertions see Root after its return has run.
        ctl.restart().resume();
        Screens.settle();
    }

    private static void alertSays(int id) throws Exception {
        Screens.idleUntil(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog is a subclass of AlertDialog, so a waiting spinner would otherwise
            // count as the latest alert; only a shown plain alert whose message equals the string
            // ends the wait.
            return d != null && !(d instanceof ProgressDialog) && d.isShowing()
                    && str(id).equals(shadowOf(d).getMessage().toString());
        }, 10000);
    }


    @Test
    public void logInFromTheSidebarHeader() throws Exception {
        RootActivity a = root();
        // Position 0 is the header row; while logged out, tapping it starts the login screen that
        // logInFromRoot picks up.
        row(a, 0);
        logInFromRoot("anna", "athlete1");
        // The header view is built again after login, so it shows what the adapter binds for the
        // signed-in user.
        View header = side(a).getView(0, null, null);
        assertEquals("Berger Anna", ((TextView) header.findViewById(R.id.tvName)).getText().toString());
        assertEquals("10001", ((TextView) header.findViewById(R.id.tvFEIId)).getText().toString());
    }

    @Test
    public void logInFromTheMeTabLandsOnMe() throws Exception {
        RootActivity a = root();
        // Logged out, the Me tab shows no title and leads to the login screen.
        tab(a, 4);
        assertNull(title(a));
        logInFromRoot("anna", "athlete1");
        // After login the pager moves to index 4 later, not at once, so the test waits; logged in,
        // it then holds 5 pages.
        Screens.idleUntil(() -> pager(a).getCurrentItem() == 4, 5000);
        assertEquals(str(R.string.title_section_me), title(a));
        assertEquals(5, pager(a).getAdapter().getCount());
    }

    @Test
    public void logInAfterAccountCreation() throws Exception {
        LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
        l.findViewById(R.id.btCreate).performClick();
        // Account creation is started for a result; receiveResult hands back the new account's
        // email and password, as the groups screen would, and the login screen must log in with
        // them and finish.
        Intent groups = shadowOf(l).getNextStartedActivityForResult().intent;
        assertEquals(ACGroupsActivity.class.getName(), groups.getComponent().getClassName());
        shadowOf(l).receiveResult(groups, ACGroupsActivity.RESULT_CODE_ACCOUNT_CREATED, new Intent()
                .putExtra("NEW_ACCOUNT_EMAIL", "anna.berger@mail.example").putExtra("NEW_ACCOUNT_PASSWORD", "athlete1"));
        Screens.idleUntil(l::isFinishing, 10000);
        assertEquals(10001, User.getInstance().getFeiId());
    }

    @Test
    public void emptyFieldsDoNothingAndAFailedLoginSaysWhy() throws Exception {
        LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Neither of these two half-filled forms may open a dialog, which the check below
        // confirms.
        type(l, "anna", "");
        type(l, "", "athlete1");
        assertNull(ShadowDialog.getLatestDialog());
        type(l, "anna", "wrong");
        alertSays(R.string.error_login);
        // offline aims requests at port 1 on the loopback, where nothing listens, so this failure
        // must bring the offline message instead of the wrong-password one.
        Screens.offline(() -> {
            type(l, "anna", "athlete1");
            alertSays(R.string.error_login_offline);
        });
        assertFalse(l.isFinishing());
        assertFalse(User.getInstance().isLogged());
    }

    @Test
    public void invitationsWhileLoggedOutAsksToLogIn() {
        RootActivity a = root();
        // Logged out, row 1 starts the login screen instead of its own page.
        row(a, 1);
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }


    @Test
    public void forgottenPasswordOpensThePortalPage() {
        LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
        l.findViewById(R.id.tvForgotPwd).performClick();
        Intent next = shadowOf(l).getNextStartedActivity();
        WebViewActivity w = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
        WebView wv = w.findViewById(R.id.webView);
        // The forgotten-password row opens the portal page in the app's own web view, with
        // JavaScript on and the app's user agent.
        assertEquals("https://portal.example/User/LostPassword.aspx", shadowOf(wv).getLastLoadedUrl());
        assertEquals(str(R.string.forgotten_password), w.getActionBar().getTitle().toString());
        assertTrue(wv.getSettings().getJavaScriptEnabled());
        assertEquals(SportApp.getUserAgent(), wv.getSettings().getUserAgentString());
    }


    @Test
    public void athleteLogsOutFromTheHeaderAndMeGivesWayToHome() throws Exception {
        // Signing in before Root is built makes Root start with the logged-in tabs and sidebar.
        Screens.signIn("anna", "athlete1");
        RootActivity a = root();
        tab(a, 4);
        assertEquals(str(R.string.title_section_me), title(a));
        // the entries' blocking dialog keeps the sidebar out of reach until they are in
        Screens.idleUntil(() -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing(), 10000);
        row(a, 0);
        // For the signed-in athlete, the header shows a list dialog titled with the user's name;
        // item 1 logs out.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Anna Berger", shadowOf(d).getTitle().toString());
        assertEquals(str(R.string.logout), shadowOf(d).getItems()[1].toString());
        shadowOf(d).clickOnItem(1);
        Screens.settle();
        assertFalse(User.getInstance().isLogged());
        assertNull(title(a));
        // Once logged out, the pager falls back to the single Home page, and the header becomes
        // the login row again.
        assertEquals(1, pager(a).getAdapter().getCount());
        assertEquals(str(R.string.sidebar_login), ((TextView) side(a).getView(0, null, null)).getText().toString());
    }

    @Test
    public void cancelKeepsTheSessionAndOtherUsersGetALogoutButton() throws Exception {
        // This user is not an athlete, so the dialog has no item list: logout sits on the positive
        // button and cancel on the negative one.
        Screens.signIn("official", "official1");
        RootActivity a = root();
        tab(a, 1);
        row(a, 0);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNull(d.getListView());
        assertEquals(str(R.string.logout), d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(User.getInstance().isLogged());
        // The first dialog was cancelled, so the header is tapped again to get a fresh dialog for
        // the logout.
        row(a, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle();
        assertFalse(User.getInstance().isLogged());
        // After logout the Results tab stays selected, with the 4 pages that logged-out users get.
        assertEquals(str(R.string.title_section_results), title(a));
        assertEquals(4, pager(a).getAdapter().getCount());
    }


    @Test
    public void tabsAndHome() {
        RootActivity a = root();
        // Home alone has one page, no title and an empty options menu; any other tab brings 4
        // pages and a search action whose hint matches the tab.
        assertNull(title(a));
        assertEquals(1, pager(a).getAdapter().getCount());
        assertEquals(0, shadowOf(a).getOptionsMenu().size());
        tab(a, 2);
        assertEquals(str(R.string.title_section_athletes), title(a));
        assertEquals(2, pager(a).getCurrentItem());
        assertEquals(4, pager(a).getAdapter().getCount());
        SearchView sv = (SearchView) shadowOf(a).getOptionsMenu().findItem(R.id.search).getActionView();
        assertEquals(str(R.string.hint_search_athlete), sv.getQueryHint().toString());
        // Row 2 goes back to Home, dropping the other pages and the menu again.
        row(a, 2);
        assertNull(title(a));
        assertEquals(1, pager(a).getAdapter().getCount());
        assertEquals(0, shadowOf(a).getOptionsMenu().size());
    }

    /** The Me page of a user without roles redraws its "nothing to display" text on each onAppear. */
    @Test
    public void reselectingTheShownTabDoesNotAppearAgain() throws Exception {
        Screens.signIn("fan", "fan123");
        RootActivity a = root();
        tab(a, 4);
        // The view drawn for the Me page's first appearance.
        TextView first = noAthleteView(a, null);
        tab(a, 0);
        tab(a, 4);
        // After a round trip through tab 0, the page must draw a new view, so the wait asks for
        // one different from the first.
        TextView second = noAthleteView(a, first);
        // Tapping the tab that is already shown must not redraw.
        tab(a, 4);
        // Twenty rounds of a 50 ms sleep plus settle give background work about a second of real
        // and fake time in which any redraw would land.
        for (int i = 0; i < 20; i++) { Thread.sleep(50); Screens.settle(); }
        // The view must be the very instance seen after the round trip, not an equal new one.
        assertSame(second, noAthleteView(a, null));
    }

    private static TextView noAthleteView(RootActivity a, TextView not) throws Exception {
        TextView[] found = {null};
        Screens.idleUntil(() -> {
            List<View> views = withText(a, R.string.no_athlete_view);
            // Exactly one match is needed; with no match, several matches, or only the excluded
            // view, the wait keeps polling for up to 10 s.
            found[0] = views.size() == 1 ? (TextView) views.get(0) : null;
            return found[0] != null && found[0] != not;
        }, 10000);
        return found[0];
    }


    private static ResultsFragment.ResultsAdapter results() throws Exception {
        // The list is reached through ResultsFragment's static mContext, so a Results page must
        // already be shown.
        ListView lv = ResultsFragment.mContext.getView().findViewById(R.id.listView);
        ResultsFragment.ResultsAdapter r = (ResultsFragment.ResultsAdapter) lv.getAdapter();
        // Waits up to 15 s until the adapter has more than two rows and no download is running, so
        // that filters are checked against a complete list.
        Screens.idleUntil(() -> r.getCount() > 2 && !r.isDownloading(), 15000);
        return r;
    }

    /** Opens the drawer, taps the rows and closes it again (no waiting after the close). */
    private static void drawer(RootActivity a, int... rows) {
        DrawerLayout dl = a.findViewById(R.id.drawer_layout);
        // Opening and closing without animation avoids waiting for the slide; the tests expect a
        // reload to start on the close when the filters changed.
        dl.openDrawer(GravityCompat.START, false);
        for (int i : rows) row(a, i);
        dl.closeDrawer(GravityCompat.START, false);
    }

    @Test
    public void myDisciplinesFilterTheResults() throws Exception {
        RootActivity a = root();
        tab(a, 1);
        results();
        // The row is counted back from the end of the sidebar. Tapping it turns off the discipline
        // of bit value 1, so the full mask 511 becomes 511 & ~1 = 510.
        drawer(a, side(a).getCount() - 10);
        assertEquals(511 & ~1, SportApp.getInstance().getFilterDisciplines());
        ResultsFragment.ResultsAdapter r = results();
        // Starting at row 1, no result may belong to discipline 1, the one just filtered out.
        for (int i = 1; i < r.getCount(); i++)
            assertNotEquals(1, r.getItem(i).getDiscipline());
    }

    @Test
    public void closingTheDrawerWithoutAChangeReloadsNothing() throws Exception {
        RootActivity a = root();
        tab(a, 1);
        ResultsFragment.ResultsAdapter r = results();
        // Two taps on the same discipline row are expected to cancel out, so closing must not
        // reload; a single tap changes the filters, and the close then starts a download.
        int count = r.getCount(), dressage = side(a).getCount() - 9;
        drawer(a, dressage, dressage);
        assertEquals(count, r.getCount());
        assertFalse(r.isDownloading());
        drawer(a, dressage);
        assertTrue(r.isDownloading());
    }


    @Test
    public void helpFromTheSidebar() {
        RootActivity a = root();
        // Row 3 starts the help screen, which is then built from the recorded intent.
        row(a, 3);
        Intent next = shadowOf(a).getNextStartedActivity();
        HelpActivity h = Robolectric.buildActivity(HelpActivity.class, next).setup().get();
        assertEquals(str(R.string.help), h.getActionBar().getTitle().toString());
        // The help text must appear in exactly one view.
        assertEquals(1, withText(h, R.string.help_text).size());
    }

    // "Yes" ends the process, so it is not pressed here.

    @Test
    public void backAsksBeforeQuittingAndNoStays() {
        RootActivity a = root();
        // Back opens a confirmation; pressing No must close it and leave the activity running.
        a.onBackPressed();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(R.string.confirm_finish_application), shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Screens.settle();
        assertFalse(d.isShowing());
        assertFalse(a.isFinishing());
    }


    @Test
    public void footerShowsTheVersionAndPlaysTheSoundOnceAtATime() {
        // Each played file is reported as 300 ms long, which settle's 500 ms outlasts, so the
        // first sound has ended before the third touch.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        int[] players = {0};
        // Counts the media players created, one for each time the sound starts.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players[0]++);
        RootActivity a = root();
        View footer = side(a).getView(side(a).getCount() - 1, null, null);
        // The footer is the last sidebar position and shows the build's version name.
        assertEquals("Sport App " + BuildConfig.VERSION_NAME, ((TextView) footer.findViewById(R.id.tvAppVersion)).getText().toString());
        View version = footer.findViewById(R.id.llAppVersion);
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
        version.dispatchTouchEvent(touch);
        version.dispatchTouchEvent(touch);
        // The second touch comes while the first sound still plays, so it must not create a second
        // player.
        assertEquals(1, players[0]);
        Screens.settle();
        version.dispatchTouchEvent(touch);
        assertEquals(2, players[0]);
    }

    private static List<String> texts(RootActivity a, int id) {
        return AppRun.texts(a.getWindow().getDecorView(), id);
    }

    private RootActivity home() throws Exception {
        RootActivity a = root();
        // News titles and ranking names come from the server on background threads; Home counts as
        // ready only once both are bound, within 15 s.
        Screens.idleUntil(() -> !texts(a, R.id.tvTitle).isEmpty() && !texts(a, R.id.tvRanking).isEmpty(), 15000);
        return a;
    }

    @Test
    public void latestNewsOnHome() throws Exception {
        RootActivity a = home();
        List<String> titles = texts(a, R.id.tvTitle);
        // The stub feed gives five news items, with the newest first.
        assertEquals(5, titles.size());
        assertEquals("Calendar 2027 published", titles.get(0));
        assertTrue(texts(a, R.id.tvBody).contains("Lucas Martin and Quick Star won the Grand Prix in Geneva after a fast jump-off. Anna Berger finished second."));
        // Both sides are uppercased, so only the date text is compared and not its letter case.
        assertEquals(SportApp.formatDate(new Date()).toUpperCase(), texts(a, R.id.subtitle).get(0).toUpperCase());
    }

    @Test
    public void readANewsArticle() throws Exception {
        RootActivity a = home();
        ViewGroup news = a.findViewById(R.id.llNews);
        // Child 1 of the news list is the second article; its index travels as the indexNews
        // extra.
        news.getChildAt(1).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(1, next.getIntExtra("indexNews", -1));
        NewsDetailsActivity n = Robolectric.buildActivity(NewsDetailsActivity.class, next).setup().get();
        assertEquals("Geneva crowns its Grand Prix winner", n.getActionBar().getTitle().toString());
        assertEquals(SportApp.formatDate(SportApp.parseDate("2026-12-14")), ((TextView) n.findViewById(R.id.tvDate)).getText().toString());
        WebView wv = n.findViewById(R.id.webView);
        // The article's HTML is read from the web view's last loadData call and decoded from
        // Base64 before its start is checked.
        String html = new String(android.util.Base64.decode(shadowOf(wv).getLastLoadData().data, 0));
        assertTrue(html.startsWith("<p>Lucas Martin and <b>Quick Star</b>"));
    }

    @Test
    public void rankingsCarousel() throws Exception {
        RootActivity a = home();
        ViewPager vp = a.findViewById(R.id.vpRankings);
        assertEquals(3, vp.getAdapter().getCount());
        ViewGroup rankings = a.findViewById(R.id.rlRankings);
        // The second child of the rankings layout must be the page indicator.
        assertTrue(rankings.getChildAt(1) instanceof CirclePageIndicator);
        assertEquals("Jumping World Ranking", texts(a, R.id.tvRanking).get(0));
        assertEquals("1.", texts(a, R.id.tvRankPosition).get(0));
        assertEquals("2870", texts(a, R.id.tvRankPts).get(0));
        // The first ranking page has no logo. The page with a logo is found by its title, since
        // the pager's children need not follow the adapter's order.
        assertEquals(View.GONE, vp.getChildAt(0).findViewById(R.id.ivLogo).getVisibility());
        View logo = null;
        for (int i = 0; i < vp.getChildCount(); i++)
            if (((TextView) vp.getChildAt(i).findViewById(R.id.tvRanking)).getText().toString().startsWith("Jumping World Cup"))
                logo = vp.getChildAt(i).findViewById(R.id.ivLogo);
        assertEquals(View.VISIBLE, logo.getVisibility());
    }

    @Test
    public void eachResumeKeepsOnlyTheCurrentRankingPages() throws Exception {
        RootActivity a = home();
        // Three pause and resume cycles. Ranking fragments must not gather in the activity's
        // manager, and the Home fragment's child manager must hold one per page view the pager
        // has.
        for (int i = 0; i < 3; i++) ctl.pause().resume();
        Screens.settle();
        for (android.support.v4.app.Fragment f : a.getSupportFragmentManager().getFragments())
            assertFalse(f instanceof HomeFragment.RankingFragment);
        android.support.v4.app.Fragment home = a.getSupportFragmentManager().getFragments().get(0);
        ViewPager vp = a.findViewById(R.id.vpRankings);
        assertEquals(vp.getChildCount(), home.getChildFragmentManager().getFragments().size());
    }

    @Test
    public void socialButtonsOpenTheWebProfiles() throws Exception {
        RootActivity a = home();
        int[] buttons = {R.id.btFacebook, R.id.btInstagram, R.id.btTwitter};
        String[] urls = {"https://www.facebook.com/FACEBOOK_PAGE_ID", "http://instagram.com/sample_media", "https://twitter.com/sample_team"};
        // With none of the apps installed, each button sends ACTION_VIEW to its web profile.
        for (int i = 0; i < 3; i++) {
            a.findViewById(buttons[i]).performClick();
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, next.getAction());
            assertEquals(urls[i], next.getDataString());
        }
    }

    @Test
    public void installedAppsGetTheirOwnLinks() throws Exception {
        // Registering the three packages with the shadow package manager makes the buttons use the
        // apps' own links instead.
        for (String p : new String[]{"com.facebook.katana", "com.instagram.android", "com.twitter.android"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = p;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        RootActivity a = home();
        a.findViewById(R.id.btFacebook).performClick();
        assertEquals("fb://profile/FACEBOOK_PAGE_ID", shadowOf(a).getNextStartedActivity().getDataString());
        a.findViewById(R.id.btInstagram).performClick();
        Intent instagram = shadowOf(a).getNextStartedActivity();
        assertEquals("http://instagram.com/_u/sample_media", instagram.getDataString());
        // Instagram's intent is also bound to the app's package.
        assertEquals("com.instagram.android", instagram.getPackage());
        a.findViewById(R.id.btTwitter).performClick();
        assertEquals("twitter://user?user_id=TWITTER_USER_ID", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void trainingBannerOpensTheBrowser() throws Exception {
        RootActivity a = home();
        a.findViewById(R.id.bannerViewContainer).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("http://www.campus-portal.example", next.getDataString());
        // The banner opens the browser in a new task.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
