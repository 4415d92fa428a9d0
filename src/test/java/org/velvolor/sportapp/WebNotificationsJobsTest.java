/*
 * Checks the web-backed pages, push notifications and app start. These cover the team reports
 * dashboard, the ECS forms and the generic WebViewActivity, notifications from the Firebase
 * messaging service and how RootActivity acts on their taps, device token registration, and
 * start-up data. Most tests log in through Screens.signIn against the stub API server, and the
 * token it hands out then appears in the expected URLs. One test points the sportapp.server
 * property at a local recording HttpServer and restores it in a finally block. As in the other
 * Robolectric tests, @Before and @After drop the database helper and the SportApp and User
 * singletons between tests.
 */
package org.velvolor.sportapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.velvolor.sportapp.classes.Athlete;
import org.velvolor.sportapp.classes.FEIDiscipline;
import org.velvolor.sportapp.classes.Gender;
import org.velvolor.sportapp.classes.SportApp;
import org.velvolor.sportapp.classes.SportAppApplication;
import org.velvolor.sportapp.classes.User;
import org.velvolor.sportapp.services.SportAppFirebaseMessagingService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** Web pages, team reports, ECS forms, notifications and app start. */
@RunWith(RobolectricTestRunner.class)
public class WebNotificationsJobsTest {
    /**
     * The userAgent extra must begin with this prefix; what follows is not checked.
     */
    private static final String UA = "FEI SportApp Android - 3.6.8 - ";

    @Before
    public void freshDatabase() throws Exception {
        Screens.freshDatabase();
    }

    @After
    public void reset() throws Exception {
        Screens.resetSingletons(SportApp.class, User.class);
    }

    private static String token() {
        // Set by signIn, so the expected URLs are only built after a login.
        return User.getInstance().getJsonWebToken();
    }

    /** The URL the started WebViewActivity asks its web view to load. */
    private static String loaded(Intent webIntent) {
        // Builds the activity from the intent Root recorded and reads the URL that its web view
        // was last asked to load.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, webIntent).setup().get();
        return shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    private static List<WebView> webViews(View v) {
        List<WebView> out = new ArrayList<>();
        // Walks the view tree depth first, collecting every WebView, including those inside
        // fragment layouts.
        if (v instanceof WebView) out.add((WebView) v);
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(webViews(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    @Test
    public void sidebarOpensMyTeamReportsDashboard() throws Exception {
        Screens.signIn("executive", "executive1");
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        ListView side = root.findViewById(R.id.lvSideBar);
        String label = root.getString(R.string.my_reports);
        int row = -1;
        // Finds the row by its label rather than a fixed index; the loop stops at the first match,
        // and row stays -1 if none matches.
        for (int i = 0; i < side.getAdapter().getCount() && row < 0; i++) {
            ArrayList<View> found = new ArrayList<>();
            side.getAdapter().getView(i, null, side).findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) row = i;
        }
        side.performItemClick(side.getAdapter().getView(row, null, side), row, 0);
        Intent web = shadowOf(root).getNextStartedActivity();
        // The token travels as a query parameter with action=dashboard; the same URL must be the
        // intent extra and also what the web view loads.
        String url = "https://team-reporting.example/mobile_login?token=" + token() + "&action=dashboard";
        assertEquals(url, web.getStringExtra("url"));
        assertEquals(R.string.my_reports, web.getIntExtra("resIdTitle", 0));
        assertTrue(web.getStringExtra("userAgent").startsWith(UA));
        assertEquals(url, loaded(web));
    }

    @Test
    public void meShowsEcsFormsAndTeamReportsWithToken() throws Exception {
        Screens.signIn("executive", "executive1");
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        // As in the tab helper of the shell tests, the fifth group's first child is tapped: the Me
        // tab.
        ViewGroup bar = (ViewGroup) root.getActionBar().getCustomView();
        ((ViewGroup) bar.getChildAt(4)).getChildAt(0).performClick();
        Screens.settle();
        List<String> urls = new ArrayList<>();
        // Only web views that have loaded a URL count, and the Me page must hold both the ECS form
        // and the reports dashboard.
        for (WebView w : webViews(root.getWindow().getDecorView()))
            if (shadowOf(w).getLastLoadedUrl() != null) urls.add(shadowOf(w).getLastLoadedUrl());
        assertTrue(urls.toString(), urls.contains("https://ecs.example/?token=" + token()));
        assertTrue(urls.toString(), urls.contains("https://team-reporting.velvolor.org/mobile_login?token=" + token() + "&action=dashboard"));
    }

    @Test
    public void teamReportNotificationWaitsForLogin() throws Exception {
        // A notification tap arriving while logged out, which must not start anything yet.
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), RootActivity.class)
                .putExtra("ActionCode", "results").putExtra("ShowCode", "S42").putExtra("Day", "2");
        ActivityController<RootActivity> ctl = Robolectric.buildActivity(RootActivity.class, tap).setup();
        assertNull(shadowOf(ctl.get()).getNextStartedActivity());
        Screens.signIn("executive", "executive1");
        // After login, pause and resume let Root act on the pending tap: ActionCode results,
        // ShowCode S42 and Day 2 become action=results&target=S42&day=2.
        ctl.pause().resume();
        Intent web = shadowOf(ctl.get()).getNextStartedActivity();
        assertEquals("https://team-reporting.example/mobile_login?token=" + token() + "&action=results&target=S42&day=2",
                web.getStringExtra("url"));

        // the JSON "data" form, without an action code, falls back to the dashboard
        ctl.get().onNewIntent(new Intent().putExtra("data", "{\"show\":\"S7\"}"));
        // The JSON data extra has a show but no action code, giving action=dashboard&target=S7.
        ctl.pause().resume();
        assertEquals("https://team-reporting.example/mobile_login?token=" + token() + "&action=dashboard&target=S7",
                shadowOf(ctl.get()).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void webViewActivityAsCallersStartIt() {
        // A caller passes the page as the url extra and a plain title as the title extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("url", "https://www.equestrian.example/page").putExtra("title", "A page");
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView view = web.findViewById(R.id.webView);
        assertEquals("https://www.equestrian.example/page", shadowOf(view).getLastLoadedUrl());
        assertEquals("A page", web.getActionBar().getTitle());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertEquals(SportApp.getUserAgent(), view.getSettings().getUserAgentString());

        // a title resource wins over a title; no url leaves the view empty
        intent = new Intent().putExtra("resIdTitle", R.string.help).putExtra("title", "ignored");
        // With no url extra, the web view is never given a URL to load.
        web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals(web.getString(R.string.help), web.getActionBar().getTitle());
        assertNull(shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    // Hosts whose theme has no action bar still show the page, without a title.
    @Test
    public void webPagesOpenWithoutAnActionBar() {
        ActivityController<WebViewActivity> web = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra("url", "https://www.equestrian.example/page").putExtra("title", "A page"));
        // The theme is set before setup builds the window, so the activity gets no action bar.
        web.get().setTheme(android.R.style.Theme_DeviceDefault_NoActionBar);
        assertEquals("https://www.equestrian.example/page",
                shadowOf((WebView) web.setup().get().findViewById(R.id.webView)).getLastLoadedUrl());
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class);
        host.get().setTheme(android.R.style.Theme_DeviceDefault_NoActionBar);
        TeamReportsFragment reports = new TeamReportsFragment();
        // The reports fragment is added to a bare FragmentActivity without an action bar and must
        // still load the dashboard.
        host.setup().get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, reports).commitNow();
        assertTrue(shadowOf(reports.webView).getLastLoadedUrl().endsWith("&action=dashboard"));
    }

    private static Notification receive(RemoteMessage message) {
        // Builds the messaging service through Robolectric and calls onMessageReceived directly,
        // as if a push had arrived.
        SportAppFirebaseMessagingService service = Robolectric.buildService(SportAppFirebaseMessagingService.class).create().get();
        service.onMessageReceived(message);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        // Returns the most recently posted notification, the one produced by this message.
        return all.get(all.size() - 1);
    }

    @Test
    public void messageShownWithItsTargetAndPlainOneOpensEntries() throws Exception {
        // The payload data entry holds a JSON string; its message becomes the text, and
        // action_code, show and day become the tap intent's extras.
        Notification n = receive(new RemoteMessage.Builder("1@gcm.googleapis.com")
                .addData("payload", "{\"message\":\"Your report is ready\",\"action_code\":\"report\",\"show\":\"S1\",\"day\":\"3\",\"sound\":\"notif\"}")
                .build());
        assertEquals("Your report is ready", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("report", open.getStringExtra("ActionCode"));
        assertEquals("S1", open.getStringExtra("ShowCode"));
        assertEquals("3", open.getStringExtra("Day"));
        // A message with a target carries no ACTION extra.
        assertFalse(open.hasExtra("ACTION"));

        // A message without data falls back to an intent with ACTION set to showMyEntries.
        Notification plain = receive(new RemoteMessage.Builder("1@gcm.googleapis.com").build());
        assertEquals("showMyEntries", shadowOf(plain.contentIntent).getSavedIntent().getStringExtra("ACTION"));
        // The report's notification still opens the report, not my entries.
        assertFalse(shadowOf(n.contentIntent).getSavedIntent().hasExtra("ACTION"));
    }

    @Test
    public void plainNotificationTapShowsMyEntriesOnlyWhenLogged() throws Exception {
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), RootActivity.class).putExtra("ACTION", "showMyEntries");
        RootActivity loggedOut = Robolectric.buildActivity(RootActivity.class, tap).setup().get();
        Screens.settle();
        // Logged out, the showMyEntries tap leaves the page title empty.
        assertEquals("", ((TextView) loggedOut.findViewById(R.id.tvPageTitle)).getText().toString());

        Screens.signIn("anna", "athlete1");
        RootActivity root = Robolectric.buildActivity(RootActivity.class, tap).setup().get();
        Screens.settle();
        // Logged in, the same tap selects pager index 4, the Me page, with its title.
        assertEquals(4, ((android.support.v4.view.ViewPager) root.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(root.getString(R.string.title_section_me), ((TextView) root.findViewById(R.id.tvPageTitle)).getText().toString());
    }

    @Test
    public void newTokenRegisteredForTheLoggedUserOnly() throws Exception {
        List<String> received = new ArrayList<>();
        // A local HttpServer on a free port records the method, path, Authorization header and
        // body of each request; the list is locked because the handler runs on the server's
        // threads.
        HttpServer recorder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        recorder.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) { in.transferTo(body); }
            synchronized (received) {
                received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                        + exchange.getRequestHeaders().getFirst("Authorization") + " " + body);
            }
            // Every request gets status 200 and the 2-byte body {}.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        recorder.start();
        // Kept so that the finally block can point the app back at the stub server.
        String server = System.getProperty("sportapp.server");
        SportAppFirebaseMessagingService service = Robolectric.buildService(SportAppFirebaseMessagingService.class).create().get();
        try {
            System.setProperty("sportapp.server", "http://127.0.0.1:" + recorder.getAddress().getPort());
            service.onNewToken("device-1");
            // With nobody logged in the token must not be sent; the 300 ms real wait gives a stray
            // request time to reach the recorder.
            Thread.sleep(300);
            assertTrue(received.isEmpty());

            // The login must reach the stub server, so the property points at the recorder only
            // after it.
            System.setProperty("sportapp.server", server);
            Screens.signIn("anna", "athlete1");
            System.setProperty("sportapp.server", "http://127.0.0.1:" + recorder.getAddress().getPort());
            service.onNewToken("device-2");
            // Every recorded request must be a POST to /account/device with the user's bearer
            // token, followed by a JSON body whose deviceToken starts with device-.
            String expected = "POST /account/device Bearer " + token() + " ";
            // login itself registers the token kept before (device-1); device-2 follows
            Screens.idleUntil(() -> { synchronized (received) { return received.toString().contains("device-2"); } }, 10000);
            for (String request : received) {
                assertTrue(request, request.startsWith(expected));
                assertTrue(request, new JSONObject(request.substring(expected.length())).getString("deviceToken").startsWith("device-"));
            }
        } finally {
            System.setProperty("sportapp.server", server);
            recorder.stop(0);
        }
    }

    @Test
    public void startDownloadsCountriesAndAnalyticsRunWithoutBackend() throws Exception {
        // App start downloads the country list in the background; more than ten entries means the
        // download has landed.
        Screens.idleUntil(() -> SportApp.getInstance().getCountries().size() > 10, 10000);
        assertNotNull(SportApp.getInstance().getCountry("GER"));
        SportAppApplication app = (SportAppApplication) RuntimeEnvironment.getApplication();
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        // The tracking calls must return without any analytics backend, and settle runs whatever
        // they post.
        app.trackScreenName(root, "Home");
        app.trackEvent("Home", "Social media", "Facebook");
        app.trackUserID("10001");
        app.trackUserProperty("role", "athlete");
        Screens.settle();
    }

    @Test
    public void athleteParsedFromItsJson() throws Exception {
        // The test expects JUMPING and eventing to set their bits whatever their letter case,
        // while UNKNOWN adds none.
        Athlete a = Athlete.fromJSONObject(new JSONObject("{\"personUid\":7,\"feiId\":10001,\"firstName\":\"Anna\","
                + "\"familyName\":\"Berger\",\"countryCodeNOC\":\"GER\",\"genderCode\":\"F\","
                + "\"registrations\":[\"JUMPING\",\"eventing\",\"UNKNOWN\"],\"profilePhoto\":null}"));
        assertEquals(7, a.getPersonUid());
        assertEquals(Gender.GenderFemale, a.getGender());
        // Registrations are a bit mask, so the two disciplines combine with a bitwise OR.
        assertEquals(FEIDiscipline.FEIDisciplineJumping | FEIDiscipline.FEIDisciplineEventing, a.getRegistrations());
        assertEquals("GER", a.getCountryCodeNOC());
    }
}
