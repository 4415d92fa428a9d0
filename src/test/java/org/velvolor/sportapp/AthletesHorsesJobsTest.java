/*
 * Drives the athlete and horse tabs of the root activity and the profile screens they open, all on
 * Robolectric. Tests pick a tab, type into the options-menu search view, and click rows found by
 * their text. next() then takes the intent the current screen started, builds that screen and
 * waits until its sections are filled. Other tests call SportApp and the Athlete model directly,
 * for profile display, photo caching and the in-memory profile reuse. Every test starts from a
 * fresh database, and the SportApp and User singletons are reset afterwards.
 */
package org.velvolor.sportapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.velvolor.sportapp.classes.Athlete;
import org.velvolor.sportapp.classes.Horse;
import org.velvolor.sportapp.classes.HttpRequest;
import org.velvolor.sportapp.classes.ImageCache;
import org.velvolor.sportapp.classes.SportApp;
import org.velvolor.sportapp.classes.User;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AthletesHorsesJobsTest {
    /**
     * These are indexes into the action bar's tab views. clickTab also uses them to choose a
     * fragment: any index other than ATHLETES reads HorsesFragment, so only these two values give
     * the right page.
     */
    private static final int ATHLETES = 2, HORSES = 3;

    /**
     * The controller is kept so a test can pause and resume the root activity. root is the
     * activity whose started intents next() reads; some tests replace it with a plain Activity.
     */
    private ActivityController<RootActivity> controller;
    private Activity root;

    @Before
    public void freshDatabase() throws Exception {
        Screens.freshDatabase();
    }

    @After
    public void tearDown() throws Exception {
        Screens.resetSingletons(SportApp.class, User.class);
    }

    /** The app's tab as the user picks it; returns the tab's page. */
    private View clickTab(int tab) {
        // Every call builds a new RootActivity, so opening a second tab in the same test replaces
        // both controller and root.
        controller = Robolectric.buildActivity(RootActivity.class).setup();
        root = controller.get();
        ((ViewGroup) root.getActionBar().getCustomView()).getChildAt(tab).findViewById(0x4).performClick();
        // The page comes from the fragment's static mContext, set once the click has attached the
        // fragment.
        return (tab == ATHLETES ? AthletesFragment.mContext : HorsesFragment.mContext).getView();
    }

    /** The tab once its top searches have arrived. */
    private View openTab(int tab) throws Exception {
        final View page = clickTab(tab);
        // Names appear in llTopSearches only after the top searches have arrived, so this waits
        // for them for up to 10 s.
        Screens.idleUntil(() -> !AppRun.texts(page.findViewById(R.id.llTopSearches), R.id.tvName).isEmpty(), 10000);
        return page;
    }

    /**
     * Sets the query without submitting it, so the page sees only a change of text, as it would
     * from typing.
     */
    private void type(String text) {
        ((SearchView) shadowOf(root).getOptionsMenu().findItem(R.id.search).getActionView()).setQuery(text, false);
    }

    private static void click(View in, String text) {
        // The listener may sit on an ancestor of the matching text rather than on the text itself,
        // so the loop walks up the parents until it reaches a view that has one.
        View v = find(in, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    /**
     * Depth-first search in view-tree order. It returns the first TextView whose text equals the
     * given string exactly, or null when there is none.
     */
    private static TextView find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    /** The screen the activity started, once its profile download has built the sections. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        // Takes the oldest started intent not yet consumed and checks that it targets the expected
        // class, so a wrong screen fails here rather than later.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The screen is built with that very intent, so any extras it carries reach the new
        // activity.
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        // WebViewActivity has no sections container; the profile screens are waited on until the
        // download has added at least one section.
        if (type != WebViewActivity.class)
            Screens.idleUntil(() -> sections(screen).getChildCount() > 0, 10000);
        return screen;
    }

    private static ViewGroup sections(Activity profile) {
        // The container of the profile sections is the first child of the first child of the
        // content view.
        return (ViewGroup) ((ViewGroup) ((ViewGroup) profile.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    private static List<String> texts(Activity a, int id) {
        return AppRun.texts(a.getWindow().getDecorView(), id);
    }

    /**
     * getDrawable returns a new instance, so comparing constant states tells whether the image
     * still shows that placeholder resource.
     */
    private static boolean isPlaceholder(ImageView iv, int id) {
        return iv.getDrawable().getConstantState().equals(iv.getResources().getDrawable(id).getConstantState());
    }

    /**
     * A list counts as loading when it holds exactly one row and that row's first child is a
     * ProgressBar.
     */
    private static boolean loading(ViewGroup list) {
        return list.getChildCount() == 1 && ((ViewGroup) list.getChildAt(0)).getChildAt(0) instanceof ProgressBar;
    }

    @Test
    public void eachTabShowsTheTopSearchesWithTheirFlags() throws Exception {
        for (int tab : new int[]{ATHLETES, HORSES}) {
            // The list is checked right after the click, before idling, to catch the loading row.
            ViewGroup top = (ViewGroup) clickTab(tab).findViewById(R.id.llTopSearches);
            assertTrue(loading(top));
            Screens.idleUntil(() -> !AppRun.texts(top, R.id.tvName).isEmpty(), 10000);
            // Five top searches, each with a name and a NOC label; the flag of the first row loads
            // later, so it gets its own wait.
            assertEquals(5, AppRun.texts(top, R.id.tvName).size());
            assertEquals(5, AppRun.texts(top, R.id.tvNOC).size());
            final ImageView flag = (ImageView) top.getChildAt(0).findViewById(R.id.ivNOC);
            Screens.idleUntil(() -> flag.getDrawable() != null, 10000);
        }
    }

    @Test
    public void aConsultedProfileJoinsTheHistoryOnReturn() throws Exception {
        for (int tab : new int[]{ATHLETES, HORSES}) {
            View page = openTab(tab);
            // The second top search is used, and the history section must stay hidden until a
            // profile has been consulted.
            String name = AppRun.texts(page.findViewById(R.id.llTopSearches), R.id.tvName).get(1);
            assertEquals(View.GONE, page.findViewById(R.id.tsMyConsultationHistory).getVisibility());
            click(page.findViewById(R.id.llTopSearches), name);
            // The raw Class lets one conditional pick either profile type for the generic next().
            next(root, tab == ATHLETES ? (Class) AthleteProfileActivity.class : HorseProfileActivity.class);
            // A pause and resume of the root activity is what makes the page show the updated
            // history: afterwards it holds exactly the consulted name.
            controller.pause().resume();
            assertTrue(page.findViewById(R.id.tsMyConsultationHistory).isShown());
            assertEquals(Arrays.asList(name), AppRun.texts(page.findViewById(R.id.llMyConsultationHistory), R.id.tvName));
        }
    }

    @Test
    public void searchingByNameListsTheMatches() throws Exception {
        View page = openTab(ATHLETES);
        // A lowercase part of the family name matches, and only one athlete is listed.
        type("marri");
        Screens.idleUntil(() -> AppRun.texts(page, R.id.tvName).contains("Al Marri Hamad"), 10000);
        assertEquals(1, AppRun.texts(page, R.id.tvName).size());

        View horses = openTab(HORSES);
        // An uppercase query finds the horse, and clicking the result opens its profile titled
        // with the horse's name.
        type("PEARL");
        Screens.idleUntil(() -> AppRun.texts(horses, R.id.tvName).equals(Arrays.asList("Black Pearl")), 10000);
        click(horses.findViewById(R.id.llSearchResults), "Black Pearl");
        assertEquals("Black Pearl", next(root, HorseProfileActivity.class).getActionBar().getTitle());
    }

    @Test
    public void aSearchWaitsForThreeCharactersAndAPause() throws Exception {
        View page = openTab(ATHLETES);
        ViewGroup results = (ViewGroup) page.findViewById(R.id.llSearchResults);
        type("mar");
        // Search mode at once, but the request waits for the pause: no loading row yet.
        assertTrue(results.isShown());
        assertEquals(0, results.getChildCount());
        // A third character removed within the pause cancels the pending search; two send nothing.
        type("ma");
        // Real time passes and settle runs the pending tasks, so a search that was still pending
        // would have added a row by now.
        Thread.sleep(800);
        Screens.settle();
        assertEquals(0, results.getChildCount());
        assertFalse(page.findViewById(R.id.tvNoResult).isShown());

        // A query with no match shows the no-result text and hides the results list.
        type("qqq");
        Screens.idleUntil(() -> page.findViewById(R.id.tvNoResult).isShown(), 10000);
        assertFalse(results.isShown());
        // Clearing the text leaves search mode: the lists come back.
        type("");
        assertTrue(page.findViewById(R.id.llView).isShown());
        assertFalse(page.findViewById(R.id.tvNoResult).isShown());
    }

    // The older reply lands after the text was cut below three characters: the list stays empty.
    @Test
    public void aHorseReplyForOlderTextIsNotShown() throws Exception {
        View page = openTab(HORSES);
        ViewGroup results = (ViewGroup) page.findViewById(R.id.llSearchResults);
        type("cornet");
        // The search is sent after the pause; its reply waits on the main looper.
        Thread.sleep(1500);
        type("co");
        // Once things are quiet, the reply for the longer text has been delivered, yet no name and
        // no no-result text appear.
        Screens.quiet();
        assertTrue(AppRun.texts(results, R.id.tvName).isEmpty());
        assertFalse(page.findViewById(R.id.tvNoResult).isShown());
    }

    @Test
    public void anAthleteProfileShowsInfoResultsAndHorses() throws Exception {
        View page = openTab(ATHLETES);
        // The list shows the family name first, while the profile title puts the first name first.
        type("berger");
        Screens.idleUntil(() -> find(page.findViewById(R.id.llSearchResults), "Berger Anna") != null, 10000);
        click(page.findViewById(R.id.llSearchResults), "Berger Anna");
        AthleteProfileActivity profile = next(root, AthleteProfileActivity.class);
        assertEquals("Anna Berger", profile.getActionBar().getTitle());
        assertEquals(Arrays.asList("Germany"), texts(profile, R.id.tvCountry));
        assertTrue(find(sections(profile), "Jumping").isShown());
        // The tv texts hold a venue and the horses from the results, and tvEventCp holds an event
        // value.
        assertTrue(texts(profile, R.id.tv).containsAll(Arrays.asList("Geneva", "Cornet Blue", "Silver Moon")));
        assertTrue(texts(profile, R.id.tvEventCp).contains("1.60"));
        assertFalse(texts(profile, R.id.tvRankPosition).isEmpty());
        // This athlete has no endurance discipline, so the endurance qualification label is
        // absent.
        assertNull(find(sections(profile), profile.getString(R.string.endurance_qualification)));
        final ImageView flag = (ImageView) profile.findViewById(R.id.ivCountry);
        Screens.idleUntil(() -> flag.getDrawable() != null, 10000);
    }

    @Test
    public void anEnduranceAthleteShowsLevelAndPenaltyPoints() throws Exception {
        // Displaying the profile from a plain Activity skips the tabs; this athlete is an
        // endurance rider, so the qualification level and penalty points appear.
        SportApp.getInstance().displayProfileAthlete(athlete(6, "Hamad", "Al Marri", "UAE"), root = Robolectric.setupActivity(Activity.class));
        AthleteProfileActivity profile = next(root, AthleteProfileActivity.class);
        assertTrue(find(sections(profile), profile.getString(R.string.endurance_qualification)).isShown());
        assertTrue(find(sections(profile), "Level 3").isShown());
        // The penalty label's parent is the row, and its second child holds the value.
        ViewGroup penalty = (ViewGroup) find(sections(profile), profile.getString(R.string.lab_penality_points)).getParent();
        assertEquals("2", ((TextView) penalty.getChildAt(1)).getText().toString());
    }

    // The download fails: the screen shows what the list knew, with no country for an unknown NOC.
    @Test
    public void aFailedProfileShowsWhatIsKnown() throws Exception {
        root = Robolectric.setupActivity(Activity.class);
        SportApp.getInstance().displayProfileAthlete(athlete(999, "Nobody", "Known", "XXX"), root);
        AthleteProfileActivity profile = next(root, AthleteProfileActivity.class);
        // Only one section is built. The country row is hidden because the NOC is unknown, and the
        // arrow is hidden because there is no biography.
        assertEquals(1, sections(profile).getChildCount());
        assertEquals(Arrays.asList("Nobody Known"), texts(profile, R.id.tvName));
        assertFalse(profile.findViewById(R.id.llCountry).isShown());
        assertFalse(profile.findViewById(R.id.ivArrow).isShown());

        // A horse that has only a uid and a name fails the same way and keeps a single section.
        SportApp.getInstance().displayProfileHorse(Horse.fromJSONObject(new JSONObject("{\"horseUid\":999,\"completeName\":\"Ghost\"}")), root);
        HorseProfileActivity horse = next(root, HorseProfileActivity.class);
        assertEquals(1, sections(horse).getChildCount());
        // Sex 0 is left out of the info line.
        assertEquals(Arrays.asList("Age: 0"), texts(horse, R.id.tvInfo));
    }

    @Test
    public void aProfileWithoutSubjectCloses() {
        // Built without an intent and with no profile subject set, each profile screen finishes
        // itself during setup.
        assertTrue(Robolectric.buildActivity(AthleteProfileActivity.class).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(HorseProfileActivity.class).setup().get().isFinishing());
    }

    // Left while the download runs: the dialog goes with the screen and the late reply builds nothing.
    @Test
    public void aProfileLeftDuringItsDownloadBuildsNothing() throws Exception {
        // The subjects are set directly on SportApp, since these screens are built without an
        // intent and read their subject from there.
        SportApp.getInstance().profileAthlete = athlete(1, "Anna", "Berger", "GER");
        SportApp.getInstance().profileHorse = Horse.fromJSONObject(new JSONObject("{\"horseUid\":1,\"completeName\":\"Cornet Blue\"}"));
        List<Activity> profiles = new ArrayList<>();
        // The server answers (with a reset) only once both screens are gone.
        Screens.withLateServer(() -> {
            for (Class<? extends Activity> type : Arrays.asList(AthleteProfileActivity.class, HorseProfileActivity.class)) {
                ActivityController<? extends Activity> profile = Robolectric.buildActivity(type).setup();
                // Each screen is paused, stopped and destroyed while the server is still holding
                // back its answer.
                profiles.add(profile.pause().stop().destroy().get());
                // The dialog shown during the download is no longer showing once its screen is
                // destroyed.
                assertFalse(ShadowDialog.getLatestDialog().isShowing());
            }
        });
        Screens.quiet();
        // The reply that arrives after destruction adds no section to either screen.
        for (Activity profile : profiles) assertEquals(0, sections(profile).getChildCount());
    }

    @Test
    public void theBiographyOpensFromTheInfoCardOnlyWhenThereIsOne() throws Exception {
        root = Robolectric.setupActivity(Activity.class);
        SportApp.getInstance().displayProfileAthlete(athlete(1, "Anna", "Berger", "GER"), root);
        AthleteProfileActivity anna = next(root, AthleteProfileActivity.class);
        // Clicking the name on the info card opens the web screen, titled with the athlete's name
        // and loading the biography page.
        click(anna.findViewById(android.R.id.content), "Anna Berger");
        WebViewActivity web = next(anna, WebViewActivity.class);
        assertEquals("Anna Berger", web.getActionBar().getTitle());
        assertEquals("https://www.equestrian.example/athletes/anna-berger", shadowOf((android.webkit.WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());

        SportApp.getInstance().displayProfileAthlete(athlete(2, "Lucas", "Martin", "FRA"), root);
        AthleteProfileActivity lucas = next(root, AthleteProfileActivity.class);
        // An athlete without a biography gets no arrow, and the first section is not clickable.
        assertFalse(lucas.findViewById(R.id.ivArrow).isShown());
        assertFalse(sections(lucas).getChildAt(0).isClickable());
    }

    // Endurance and rest period
    @Test
    public void aCurrentHorseOpensItsProfile() throws Exception {
        root = Robolectric.setupActivity(Activity.class);
        SportApp.getInstance().displayProfileAthlete(athlete(6, "Hamad", "Al Marri", "UAE"), root);
        AthleteProfileActivity athlete = next(root, AthleteProfileActivity.class);
        // A current horse listed on the athlete's profile opens the horse profile and becomes
        // SportApp's profileHorse.
        click(sections(athlete), "Desert Wind");
        HorseProfileActivity horse = next(athlete, HorseProfileActivity.class);
        assertEquals("Desert Wind", SportApp.getInstance().profileHorse.getName());
        // The info line joins the age and the sex text with " - ".
        assertEquals("Age: 10 - Gelding", texts(horse, R.id.tvInfo).get(0));
        assertTrue(find(sections(horse), "Level 2").isShown());
        assertTrue(find(sections(horse), "Currently in rest period: Yes").isShown());
        assertTrue(find(sections(horse), "Rest period: December 5, 2026 - January 4, 2027").isShown());
    }

    @Test
    public void aHorseProfileShowsPedigreeAndRiders() throws Exception {
        View page = openTab(HORSES);
        type("cornet");
        Screens.idleUntil(() -> find(page.findViewById(R.id.llSearchResults), "Cornet Blue") != null, 10000);
        click(page.findViewById(R.id.llSearchResults), "Cornet Blue");
        HorseProfileActivity horse = next(root, HorseProfileActivity.class);
        assertEquals("Age: 12 - Gelding", texts(horse, R.id.tvInfo).get(0));
        assertEquals(Arrays.asList("Germany"), texts(horse, R.id.tvCountry));
        // The pedigree section lists the studbook, the sire, the dam and the dam's sire, along
        // with the discipline.
        for (String text : new String[]{"Pedigree", "HOLST", "Cornet Obolensky", "Blue Lady", "Contender", "Jumping"})
            assertTrue(text, find(sections(horse), text).isShown());
        assertTrue(texts(horse, R.id.tv).contains("Geneva"));
        // The riders appear among the tvInfo texts, and the endurance qualification is absent for
        // this jumping horse.
        assertTrue(texts(horse, R.id.tvInfo).contains("Anna Berger"));
        assertNull(find(sections(horse), horse.getString(R.string.endurance_qualification)));
    }

    @Test
    public void anAthleteOpensTheirOwnProfileFromTheSidebar() throws Exception {
        root = Robolectric.setupActivity(RootActivity.class);
        ListView sidebar = (ListView) root.findViewById(R.id.lvSideBar);
        Screens.signIn("fan", "fan123");
        // Item 0 of the sidebar is clicked directly through the ListView.
        sidebar.performItemClick(null, 0, 0);
        // For a non-athlete account the dialog has no list: it is a plain dialog, not a choice.
        assertNull(ShadowAlertDialog.getLatestAlertDialog().getListView());
        // Logging out first means the next sign-in replaces this user.
        User.getInstance().logout();

        Screens.signIn("anna", "athlete1");
        sidebar.performItemClick(null, 0, 0);
        // For an athlete account, the first list item opens their own profile, and the subject is
        // the very object that User.toAthlete returns.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AthleteProfileActivity profile = next(root, AthleteProfileActivity.class);
        assertSame(User.getInstance().toAthlete(), SportApp.getInstance().profileAthlete);
        assertTrue(texts(profile, R.id.tv).contains("Cornet Blue"));
    }

    @Test
    public void aCachedPhotoOlderThanItsUpdateIsDownloadedAgain() throws Exception {
        String url = "https://api.equestrian.example/img/athlete1.png";
        File file = ImageCache.getInstance().getFile(url);
        // Writing known bytes lets the test tell a file that was left alone from a fresh download.
        Files.write(file.toPath(), "old".getBytes());
        // Written after the server's update (2026-03-01 10:00 GMT): kept and read from the cache.
        file.setLastModified(SportApp.parseDate("2026-03-02").getTime());
        ImageView photo = new ImageView(root = Robolectric.setupActivity(Activity.class));
        ((Athlete) search("berger").get(0)).showPhoto(root, photo);
        Thread.sleep(300);
        Screens.settle();
        // The content is still the written bytes, so the photo was read from the cache and not
        // downloaded.
        assertEquals("old", new String(Files.readAllBytes(file.toPath()), "US-ASCII"));

        // Now the file is older than the server's update, so showPhoto downloads again and
        // replaces the placeholder.
        file.setLastModified(SportApp.parseDate("2026-02-28").getTime());
        ((Athlete) search("berger").get(0)).showPhoto(root, photo);
        Screens.idleUntil(() -> !isPlaceholder(photo, R.drawable.placeholder_photo_f), 10000);
        // Bytes 1 to 3 of a PNG file spell PNG, so the cache now holds the downloaded image.
        assertEquals("PNG", new String(Files.readAllBytes(file.toPath()), 1, 3, "US-ASCII"));

        // No photo: the placeholder of the athlete's gender stays.
        ((Athlete) search("dubois").get(0)).showPhoto(root, photo);
        assertTrue(isPlaceholder(photo, R.drawable.placeholder_photo_f));
        ((Athlete) search("larsen").get(0)).showPhoto(root, photo);
        // These athletes have no photo, so each keeps the placeholder for their gender: the female
        // one first, then the male one.
        assertTrue(isPlaceholder(photo, R.drawable.placeholder_photo_m));
    }

    @Test
    public void aDownloadedProfileIsReusedFromMemoryForTheProcess() throws Exception {
        Athlete first = athlete(3, "Emma", "Clarke", "GBR");
        assertTrue(download(first));
        Screens.offline(() -> {
            // Another instance of the same athlete needs no request.
            Athlete again = athlete(3, "Emma", "Clarke", "GBR");
            assertTrue(download(again));
            // The second instance receives the same horses list object, so the profile was taken
            // from memory rather than parsed again.
            assertSame(first.getCurrentHorses(), again.getCurrentHorses());
            assertEquals(first.getRegistrations(), again.getRegistrations());
            // A new process starts with an empty cache.
            Screens.resetSingletons(SportApp.class);
            // Resetting SportApp empties the reuse, so the offline download now fails.
            assertFalse(download(athlete(3, "Emma", "Clarke", "GBR")));
        });
    }

    /**
     * Builds an athlete from only the uid, the names and the NOC, which is as much as a list row
     * supplies.
     */
    private static Athlete athlete(int uid, String first, String family, String noc) throws Exception {
        return Athlete.fromJSONObject(new JSONObject().put("personUid", uid).put("firstName", first)
                .put("familyName", family).put("countryCodeNOC", noc));
    }

    private static boolean download(Athlete athlete) throws Exception {
        // The callback stores the result here, and null means it has not finished yet; the wait
        // ends once it is set.
        final AtomicReference<Boolean> out = new AtomicReference<>();
        athlete.downloadProfile(new HttpRequest.RequestResponse() {
            @Override
            public void onFinish(boolean success) {
                out.set(success);
            }
        });
        Screens.idleUntil(() -> out.get() != null, 10000);
        return out.get();
    }

    /**
     * Runs an athlete search through SportApp and returns the list passed to the listener once it
     * arrives.
     */
    private static List<?> search(String text) throws Exception {
        final AtomicReference<List<?>> out = new AtomicReference<>();
        SportApp.getInstance().searchAthlete(text, new SportApp.SearchListener() {
            @Override
            public void onFinish(boolean success, java.util.ArrayList<?> list) {
                out.set(list);
            }
        });
        Screens.idleUntil(() -> out.get() != null, 10000);
        return out.get();
    }

}
