/*
 * Robolectric tests for the events calendar tab, the show and competition detail screens, and file
 * downloads cached in PdfCache. eventsTab and calendar open and wait for the calendar. mechelen
 * goes on from there to ShowDetailsActivity. The download tests build DownloadFileActivity or
 * DownloadScheduleFileActivity from intent extras and inspect the next started activity or the
 * alert shown. file() writes cache entries with a back-dated modification time so cache age rules
 * can be tested. offline() disconnects every network, and alert() and ok() read and dismiss the
 * latest message dialog. Both @Before methods run before each test, in an order JUnit does not
 * fix. Afterwards the SportApp, User and EntriesDatabase singletons are reset.
 */
package org.velvolor.sportapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.artifex.mupdf.viewer.DocumentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.velvolor.sportapp.classes.EntriesDatabase;
import org.velvolor.sportapp.classes.Event;
import org.velvolor.sportapp.classes.FEIDiscipline;
import org.velvolor.sportapp.classes.FileCache;
import org.velvolor.sportapp.classes.ImageCache;
import org.velvolor.sportapp.classes.PdfCache;
import org.velvolor.sportapp.classes.Show;
import org.velvolor.sportapp.classes.SportApp;
import org.velvolor.sportapp.classes.User;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EventsDownloadJobsTest {
    /**
     * Base URL used to build cache keys for files the tests write themselves.
     */
    static final String API = "https://api.equestrian.example/";
    /**
     * File name the Mechelen schedule should have when handed to the PDF viewer; it is also passed
     * as the pdf-name extra.
     */
    static final String MECHELEN_PDF = "Mechelen-CSI5*-W-2026-12-26-2026-12-30.pdf";

    @Before
    public void setUp() {
        // file() writes straight into the cache directory, so it must exist first.
        PdfCache.getInstance().getCacheDirectory().mkdirs();
    }

    @Before
    public void freshDatabase() throws Exception {
        Screens.freshDatabase();
    }

    @After
    public void tearDown() throws Exception {
        Screens.resetSingletons(SportApp.class, User.class, EntriesDatabase.class);
    }

    // ---- jobs ----

    @Test
    public void browseCalendar() throws Exception {
        RootActivity root = eventsTab();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The calendar loads behind a progress dialog; calendar() waits until that dialog has
        // closed.
        assertTrue(dialog.isShowing());
        ListView lv = calendar(root);
        assertFalse(dialog.isShowing());
        List<Show> shows = shows(lv);
        // Shows are checked pairwise so that each start date is on or after the one before it.
        for (int i = 1; i < shows.size(); i++)
            assertFalse(shows.get(i).getStartDate().before(shows.get(i - 1).getStartDate()));
        int m = venues(lv).indexOf("Mechelen (BEL)");
        // Passing null as convertView makes the adapter build a fresh row for Mechelen's position.
        View row = lv.getAdapter().getView(m, null, lv);
        assertEquals("CSI5*-W, CAI-W", ((TextView) row.findViewById(R.id.tvEvents)).getText().toString());
        assertEquals(root.getResources().getColor(R.color.green),
                ((ColorDrawable) row.findViewById(R.id.llStatus).getBackground()).getColor());
        assertTrue(venues(lv).contains("Aachen (GER)") && venues(lv).contains("Doha (QAT)"));
    }

    @Test
    public void searchCalendarByVenueOrNoc() throws Exception {
        RootActivity root = eventsTab();
        ListView lv = calendar(root);
        search(root, "aach");
        // "aach" matches both Aachen shows regardless of case; "SUI" then matches by NOC, so every
        // remaining show is Swiss.
        assertEquals(2, lv.getAdapter().getCount());
        for (String v : venues(lv)) assertEquals("Aachen (GER)", v);
        search(root, "SUI");
        assertTrue(venues(lv).contains("Basel (SUI)") && venues(lv).contains("Geneva (SUI)"));
        for (Show s : shows(lv)) assertEquals("SUI", s.getNOC());
    }

    @Test
    public void showEventsAndCompetitions() throws Exception {
        ShowDetailsActivity details = mechelen();
        assertEquals("Mechelen (BEL)", details.getActionBar().getTitle());
        ListView lv = details.getListView();
        // Six rows. Row 0 is the event with its schedule link, row 1 a competition, and row 4
        // carries the covid-policy schedule label.
        assertEquals(6, lv.getAdapter().getCount());
        View ev = lv.getAdapter().getView(0, null, lv);
        assertEquals("CSI5*-W - W", text(ev, R.id.tvEvent));
        assertEquals(View.VISIBLE, ev.findViewById(R.id.llDlSchedule).getVisibility());
        assertEquals(details.getString(R.string.download_schedule_with_covid_policy),
                text(lv.getAdapter().getView(4, null, lv), R.id.tvDownloadSchedule));
        assertEquals("14 - World Cup", text(lv.getAdapter().getView(1, null, lv), R.id.tvCompetition));
    }

    @Test
    public void competitionDetails() throws Exception {
        ShowDetailsActivity details = mechelen();
        // Position 1 is the "14 - World Cup" competition row, so tapping it starts
        // CompetitionDetailsActivity.
        details.getListView().performItemClick(null, 1, 1);
        Activity comp = Robolectric.buildActivity(CompetitionDetailsActivity.class,
                shadowOf(details).getNextStartedActivity()).setup().get();
        ListView lv = ((CompetitionDetailsActivity) comp).getListView();
        assertEquals("CSI5*-W", comp.getActionBar().getTitle());
        // Five rows: title, a rule reference, two check rows (checked, then unchecked), and a
        // prize line containing "400,000".
        assertEquals(5, lv.getAdapter().getCount());
        assertEquals("14 - World Cup", text(lv.getAdapter().getView(0, null, lv), R.id.tvEvent));
        assertEquals("238.2.2", text(lv.getAdapter().getView(1, null, lv), R.id.descr));
        assertTrue(((CheckedTextView) lv.getAdapter().getView(2, null, lv).findViewById(R.id.ctv)).isChecked());
        assertFalse(((CheckedTextView) lv.getAdapter().getView(3, null, lv).findViewById(R.id.ctv)).isChecked());
        assertTrue(text(lv.getAdapter().getView(4, null, lv), R.id.descr).contains("400,000"));
    }

    @Test
    public void downloadScheduleOpensNamedPdf() throws Exception {
        ShowDetailsActivity details = mechelen();
        ListView lv = details.getListView();
        // The schedule link on row 0 starts the download with the pdf-name extra; the download
        // screen then hands the file to the viewer under that name.
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.llDlSchedule).performClick();
        Intent intent = shadowOf(details).getNextStartedActivity();
        assertEquals(MECHELEN_PDF, intent.getStringExtra(DownloadFileActivity.extraPdfName));
        Activity dl = Robolectric.buildActivity(DownloadScheduleFileActivity.class, intent).setup().get();
        File pdf = viewerFile(dl);
        assertEquals(MECHELEN_PDF, pdf.getName());
        // ISO_8859_1 maps every byte to one char, so the file's first four bytes can be compared
        // with "%PDF".
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
        assertTrue(PdfCache.getInstance().getFile(intent.getStringExtra(DownloadFileActivity.extraFileUrl)).exists());
        // The download screen finishes once it has handed the file over.
        assertTrue(dl.isFinishing());
    }

    @Test
    public void downloadFileOpensWebView() throws Exception {
        String url = schedule("2027_NED_0010_01");
        // With open type 2 the download hands over to WebViewActivity, which loads the cached
        // file's URI under the given title.
        Activity dl = Robolectric.buildActivity(DownloadFileActivity.class, new Intent()
                .putExtra(DownloadFileActivity.extraFileUrl, url).putExtra(DownloadFileActivity.extraOpenFileType, 2)
                .putExtra(DownloadFileActivity.extraFileTitle, "Amsterdam")).setup().get();
        Screens.idleUntil(() -> shadowOf(dl).peekNextStartedActivity() != null, 20000);
        Activity web = Robolectric.buildActivity(WebViewActivity.class, shadowOf(dl).getNextStartedActivity()).setup().get();
        assertEquals(PdfCache.getInstance().getFile(url).toURI().toString(),
                shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals("Amsterdam", web.getActionBar().getTitle());
    }

    @Test
    public void startCleansCachesOlderThanAWeek() throws Exception {
        // Cache entries aged 8 and 2 days plus a named copy of the recent one. Starting
        // RootActivity removes the 8-day files and the copy, and keeps the 2-day file.
        File week = file(PdfCache.getInstance().getFile(API + "old.pdf"), 8);
        File days = file(PdfCache.getInstance().getFile(API + "recent.pdf"), 2);
        File image = file(ImageCache.getInstance().getFile(API + "img/old.png"), 8);
        File copy = FileCache.copy(RuntimeEnvironment.getApplication(), days, "named.pdf");
        Robolectric.buildActivity(RootActivity.class).setup();
        assertFalse(week.exists() || image.exists() || copy.exists());
        assertTrue(days.exists());
    }

    // ---- rules and error paths ----

    @Test
    public void calendarKeepsSelectedDisciplinesAndShowsNoResultText() throws Exception {
        // Only vaulting is kept as a filter, so the expected count is worked out from the full
        // calendar below.
        SportApp.getInstance().setFilterDisciplines(FEIDiscipline.FEIDisciplineVaulting);
        RootActivity root = eventsTab();
        ListView lv = calendar(root);
        int vaulting = 0;
        for (Show s : SportApp.getInstance().getCalendar())
            if ((s.getDiscipline() & FEIDiscipline.FEIDisciplineVaulting) != 0) vaulting++;
        assertEquals(vaulting, lv.getAdapter().getCount());
        assertTrue(venues(lv).contains("Basel (SUI)"));
        // "mechelen" matches no vaulting show, so the list is empty and the no-result text
        // appears; an empty query hides the text and restores the count.
        search(root, "mechelen");
        TextView noResult = (TextView) root.findViewById(R.id.tvNoResult);
        assertEquals(0, lv.getAdapter().getCount());
        assertEquals(View.VISIBLE, noResult.getVisibility());
        assertEquals(root.getString(R.string.no_results_crit), noResult.getText().toString());
        search(root, "");
        assertEquals(View.GONE, noResult.getVisibility());
        assertEquals(vaulting, lv.getAdapter().getCount());
    }

    @Test
    public void failedCalendarDownloadShowsSavedCalendar() throws Exception {
        int shown = calendar(eventsTab()).getAdapter().getCount();
        CountDownLatch saved = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so the latch falls only
        // after the work queued before it has run.
        AsyncTask.SERIAL_EXECUTOR.execute(saved::countDown);
        assertTrue(saved.await(20, TimeUnit.SECONDS));
        // Only SportApp is reset, so the next load starts with no calendar in memory while staying
        // offline.
        Screens.resetSingletons(SportApp.class);
        Screens.offline(() -> {
            ListView lv = calendar(eventsTab());
            // Offline, the progress dialog is not indeterminate, and the list shows as many shows
            // as the first run.
            assertFalse(((ProgressDialog) ShadowDialog.getLatestDialog()).isIndeterminate());
            assertEquals(shown, lv.getAdapter().getCount());
            assertTrue(venues(lv).contains("Mechelen (BEL)"));
        });
    }

    @Test
    public void eventAndSeparatorRowsOpenNothingAndCompetitionWithoutPrizeHasFourRows() throws Exception {
        RootActivity root = eventsTab();
        ListView lv = calendar(root);
        // The basel search leaves a show whose row 0 has its schedule link INVISIBLE. Rows 0 and 3
        // start nothing. Row 5, a competition without a prize, opens with four rows instead of
        // five.
        search(root, "basel");
        lv.performItemClick(null, 0, 0);
        ShowDetailsActivity details = Robolectric.buildActivity(ShowDetailsActivity.class,
                shadowOf(root).getNextStartedActivity()).setup().get();
        ListView dlv = details.getListView();
        assertEquals(View.INVISIBLE, dlv.getAdapter().getView(0, null, dlv).findViewById(R.id.llDlSchedule).getVisibility());
        dlv.performItemClick(null, 0, 0);
        dlv.performItemClick(null, 3, 3);
        assertNull(shadowOf(details).getNextStartedActivity());
        dlv.performItemClick(null, 5, 5);
        CompetitionDetailsActivity comp = Robolectric.buildActivity(CompetitionDetailsActivity.class,
                shadowOf(details).getNextStartedActivity()).setup().get();
        assertEquals("Individual Female", comp.mCompetition.getName());
        assertEquals(4, comp.getListView().getAdapter().getCount());
    }

    // A calendar answer that comes after its screen has gone changes nothing there.
    @Test
    public void calendarAnswerAfterTheScreenWentIsDropped() throws Exception {
        ActivityController<RootActivity> ctl = Robolectric.buildActivity(RootActivity.class).setup();
        ((ViewGroup) ((ViewGroup) ctl.get().getActionBar().getCustomView()).getChildAt(0)).getChildAt(0).performClick();
        ctl.pause().stop().destroy();
        Screens.idleUntil(() -> !SportApp.getInstance().getCalendar().isEmpty(), 20000);
        Screens.quiet();
    }

    // On a small screen the list recycles rows; scrolling back up draws the card again.
    @Test
    @Config(qualifiers = "w320dp-h240dp")
    public void competitionDetailsScrollBackToTheirCard() throws Exception {
        ShowDetailsActivity details = mechelen();
        details.getListView().performItemClick(null, 1, 1);
        ListView lv = Robolectric.buildActivity(CompetitionDetailsActivity.class,
                shadowOf(details).getNextStartedActivity()).setup().get().getListView();
        Screens.settle();
        // Twenty scrolls of 50 pixels down and then up push the first rows out and back, so child
        // 0 must be drawn again as the "14 - World Cup" card.
        for (int i = 0; i < 20; i++) lv.scrollListBy(50);
        for (int i = 0; i < 20; i++) lv.scrollListBy(-50);
        assertEquals("14 - World Cup", text(lv.getChildAt(0), R.id.tvEvent));
    }

    // Calendar screens the system brings back without the list that chose their show close.
    @Test
    public void detailScreensRestoredWithoutTheirSelectionClose() {
        // Clearing the static mContext fields stands for a restore with no chosen show; each
        // detail screen then finishes in onCreate.
        EventsFragment.mContext = null;
        assertTrue(Robolectric.buildActivity(ShowDetailsActivity.class).create().get().isFinishing());
        ShowDetailsActivity.mContext = null;
        assertTrue(Robolectric.buildActivity(CompetitionDetailsActivity.class).create().get().isFinishing());
    }

    @Test
    public void fileNotToBeCachedIsFetchedAgain() throws Exception {
        String url = schedule("2027_QAT_0011_01");
        // A cache entry 0 days old. With extraCacheFile false it is downloaded anyway, replacing
        // the "cached ..." text with a real PDF.
        File cached = file(PdfCache.getInstance().getFile(url), 0);
        Activity dl = Robolectric.buildActivity(DownloadFileActivity.class, new Intent()
                .putExtra(DownloadFileActivity.extraFileUrl, url).putExtra(DownloadFileActivity.extraCacheFile, false)).setup().get();
        Screens.idleUntil(dl::isFinishing, 20000);
        assertTrue(new String(Files.readAllBytes(cached.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
    }

    @Test
    public void scheduleOfflineOpensCachedCopyAfterNotice() throws Exception {
        String url = schedule("2026_BEL_0009_02");
        // A copy 30 days old. Offline, a notice is shown first and nothing starts; after OK the
        // viewer opens that copy's bytes under the Mechelen name.
        File cached = file(PdfCache.getInstance().getFile(url), 30);
        offline();
        Activity dl = Robolectric.buildActivity(DownloadScheduleFileActivity.class, scheduleIntent(url)).setup().get();
        assertEquals(dl.getString(R.string.schedule_download_offline), alert());
        assertNull(shadowOf(dl).peekNextStartedActivity());
        ok();
        File shown = viewerFile(dl);
        assertEquals(MECHELEN_PDF, shown.getName());
        assertArrayEquals(Files.readAllBytes(cached.toPath()), Files.readAllBytes(shown.toPath()));
    }

    @Test
    public void scheduleOfflineWithoutCopyFinishes() throws Exception {
        offline();
        Activity dl = Robolectric.buildActivity(DownloadScheduleFileActivity.class,
                scheduleIntent(schedule("2027_QAT_0011_01"))).setup().get();
        // Offline with no cached copy, a different message is shown, and OK closes the screen
        // without opening anything.
        assertEquals(dl.getString(R.string.schedule_download_offline_no_cache), alert());
        ok();
        assertTrue(dl.isFinishing());
        assertNull(shadowOf(dl).getNextStartedActivity());
    }

    @Test
    public void failedScheduleDownloadDeletesCachedCopy() throws Exception {
        String url = schedule("2026_SUI_0004_01");
        File cached = file(PdfCache.getInstance().getFile(url), 0);
        // For this code the download ends in the failure message, and the stale cached copy is
        // deleted.
        Activity dl = Robolectric.buildActivity(DownloadScheduleFileActivity.class, scheduleIntent(url)).setup().get();
        Screens.idleUntil(() -> alert() != null, 20000);
        assertEquals(dl.getString(R.string.schedule_download_failed), alert());
        assertFalse(cached.exists());
        ok();
        assertTrue(dl.isFinishing());
    }

    @Test
    public void cachedFileReusedWithinItsIntervalAndFetchedAgainAfter() throws Exception {
        String url = API + "files/gone.pdf";
        File cached = file(PdfCache.getInstance().getFile(url), 1);
        Intent intent = new Intent().putExtra(DownloadFileActivity.extraFileUrl, url)
                .putExtra(DownloadFileActivity.extraOpenFileType, DownloadFileActivity.OPEN_PDF);
        // A 1-day-old file is reused under the default interval, so the viewer starts at once with
        // the cached path.
        Activity dl = Robolectric.buildActivity(DownloadFileActivity.class, intent).setup().get();
        assertEquals(cached, new File(shadowOf(dl).getNextStartedActivity().getData().getPath()));

        // An interval of 60 * 60 * 1000 = 3,600,000 ms (one hour) makes the same 1-day file too
        // old, so it is fetched again. When that fetch fails, the error is shown and the cached
        // file is deleted.
        intent.putExtra(DownloadFileActivity.extraCacheInterval, 60 * 60 * 1000);
        Activity again = Robolectric.buildActivity(DownloadFileActivity.class, intent).setup().get();
        Screens.idleUntil(() -> alert() != null, 20000);
        assertEquals(again.getString(R.string.download_error_file), alert());
        assertFalse(cached.exists());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void missingUrlShowsErrorAndDownloadsNothing() throws Exception {
        // With no URL extra the screen shows the missing-file message, and OK closes it without
        // starting anything.
        Activity dl = Robolectric.buildActivity(DownloadFileActivity.class,
                new Intent().putExtra(DownloadFileActivity.extraOpenFileType, DownloadFileActivity.OPEN_PDF)).setup().get();
        assertEquals(dl.getString(R.string.download_no_file_given), alert());
        ok();
        assertTrue(dl.isFinishing());
        assertNull(shadowOf(dl).getNextStartedActivity());
    }

    @Test
    public void openNoneOnlyDownloads() throws Exception {
        // With no open type the file is only downloaded into the cache, and the screen finishes
        // without starting a viewer.
        String url = schedule("2027_QAT_0011_01");
        Activity dl = Robolectric.buildActivity(DownloadFileActivity.class,
                new Intent().putExtra(DownloadFileActivity.extraFileUrl, url)).setup().get();
        Screens.idleUntil(dl::isFinishing, 20000);
        assertTrue(PdfCache.getInstance().getFile(url).exists());
        assertNull(shadowOf(dl).getNextStartedActivity());
    }

    // ---- helpers ----

    static RootActivity eventsTab() {
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        ((ViewGroup) ((ViewGroup) root.getActionBar().getCustomView()).getChildAt(0)).getChildAt(0).performClick();
        return root;
    }

    static ListView calendar(RootActivity root) throws Exception {
        ListView lv = (ListView) root.findViewById(R.id.listView);
        // Ready once the calendar is loaded and no dialog is showing. getLatestDialog may still be
        // null here, hence the null check.
        Screens.idleUntil(() -> !SportApp.getInstance().getCalendar().isEmpty()
                && !(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()), 20000);
        return lv;
    }

    static void search(RootActivity root, String text) {
        ((SearchView) shadowOf(root).getOptionsMenu().findItem(R.id.search).getActionView()).setQuery(text, false);
    }

    static ShowDetailsActivity mechelen() throws Exception {
        RootActivity root = eventsTab();
        ListView lv = calendar(root);
        // The clicked position is Mechelen's index in the adapter, which venues() lists in the
        // same order.
        lv.performItemClick(null, venues(lv).indexOf("Mechelen (BEL)"), 0);
        return Robolectric.buildActivity(ShowDetailsActivity.class, shadowOf(root).getNextStartedActivity()).setup().get();
    }

    static List<Show> shows(ListView lv) {
        List<Show> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) out.add((Show) lv.getAdapter().getItem(i));
        return out;
    }

    static List<String> venues(ListView lv) {
        List<String> out = new ArrayList<>();
        ListAdapter a = lv.getAdapter();
        for (int i = 0; i < a.getCount(); i++) out.add(text(a.getView(i, null, lv), R.id.tvVenue));
        return out;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String schedule(String code) {
        // The URL comes from the app's own Event, so the tests follow whatever URL scheme
        // getDraftScheduleUrl builds from the code.
        Event e = new Event(null);
        e.setCode(code);
        return e.getDraftScheduleUrl();
    }

    static Intent scheduleIntent(String url) {
        // Literal extra keys. Open type 1 plus the pdf name lead to the viewer opening the file
        // under MECHELEN_PDF, as the offline test shows.
        return new Intent().putExtra("DL_FILE_URL", url).putExtra("DL_FILE_OPEN_TYPE", 1)
                .putExtra("DL_PDF_NAME", MECHELEN_PDF);
    }

    static File file(File f, int daysOld) throws Exception {
        // The content "cached <name>" is not a PDF, which lets tests tell a reused file from a
        // fresh download.
        Files.write(f.toPath(), ("cached " + f.getName()).getBytes(StandardCharsets.UTF_8));
        // Example: daysOld 8 sets now − 691,200,000 − 60,000 ms; the extra minute puts the file
        // just past the whole-day mark. 24L keeps the product in long, since 30 days would be
        // 2,592,000,000 ms, above the int maximum.
        f.setLastModified(System.currentTimeMillis() - daysOld * 24L * 60 * 60 * 1000 - 60000);
        return f;
    }

    static File viewerFile(Activity dl) throws Exception {
        // Waits for the hand-off, checks it is an ACTION_VIEW intent for DocumentActivity, and
        // returns the file named by its data URI.
        Screens.idleUntil(() -> shadowOf(dl).peekNextStartedActivity() != null, 20000);
        Intent viewer = shadowOf(dl).getNextStartedActivity();
        assertEquals(DocumentActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        return new File(viewer.getData().getPath());
    }

    static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks every network the ConnectivityManager reports as disconnected for the rest of the
        // test.
        for (NetworkInfo ni : cm.getAllNetworkInfo()) shadowOf(ni).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
    }

    static String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no dialog exists, when the latest one is a ProgressDialog (a subclass
        // of AlertDialog) or when it is no longer showing. The idleUntil waits use this null as
        // "no message yet".
        return d == null || d instanceof ProgressDialog || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
    }

    static void ok() {
        // Presses OK on the latest alert, then settles so whatever that button starts has run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle();
    }
}
