/*
 * Checks SportApp's static helpers for API dates and discipline bitmasks, and its singleton
 * services: the kept discipline filter, paged results download, athlete search and consultation
 * history. Persistence is tested by calling Screens.resetSingletons for SportApp and reading the
 * value back from the new instance, as a fresh start of the app would. Network calls become return
 * values: a listener stores its result in an AtomicReference and Screens.idleUntil waits until it
 * is set or the 10000 limit passes.
 */
package org.velvolor.sportapp.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.velvolor.sportapp.Screens;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class SportAppTest {

    @Before
    public void freshDatabase() throws Exception {
        Screens.freshDatabase();
    }

    @After
    public void tearDown() throws Exception {
        Screens.resetSingletons(SportApp.class);
    }

    @Test
    public void datesOfTheApiAreParsedAndShown() throws Exception {
        Show show = Show.fromJSONObject(new JSONObject(
                "{\"venue\":{\"name\":\"Geneva\"},\"startDate\":\"2026-12-10\",\"endDate\":\"2026-12-13T18:30:00\"}"));
        Calendar end = Calendar.getInstance();
        end.setTime(show.getEndDate());
        // The end date keeps its time, so the hour is 18. Calendar.getInstance reads it in the
        // default time zone.
        assertEquals(13, end.get(Calendar.DAY_OF_MONTH));
        assertEquals(18, end.get(Calendar.HOUR_OF_DAY));
        // Missing or unreadable dates stay null rather than failing the whole show.
        assertNull(Show.fromJSONObject(new JSONObject("{\"venue\":{}}")).getStartDate());
        // A slash-separated date is not a format parseDate accepts, so it returns null instead of
        // throwing.
        assertNull(SportApp.parseDate("10/12/2026"));
        // Screens show the full date; the schedule PDF name takes the hyphenated one.
        assertEquals("December 10, 2026", SportApp.formatDate(show.getStartDate()));
        // A null date becomes an empty string, so a screen can show a missing date without a
        // check.
        assertEquals("", SportApp.formatDate(null));
        assertEquals("2026-12-10", SportApp.formatDateHyphen(show.getStartDate()));
    }

    @Test
    public void disciplineMaskFiltersAndIsKept() throws Exception {
        // The sign-up screen lists the nine disciplines of 511 in the side bar's order.
        assertEquals(Arrays.asList(1, 2, 64, 4, 8, 16, 32, 256, 128), SportApp.getArrayDisciplines(511));
        Event event = Event.fromJSONObject(new JSONObject("{\"eventUid\":1,\"disciplineCode\":\"PARA_DRESSAGE\"}"), new Show());
        assertEquals(FEIDiscipline.FEIDisciplineParaDressage, event.getDiscipline());
        assertEquals(0, SportApp.getDiscipline(null));
        // The calendar keeps a jumping + eventing show while eventing is checked, not otherwise.
        assertTrue(SportApp.disciplinesContain(2 | 64, 1 | 64));
        assertFalse(SportApp.disciplinesContain(2 | 4, 1 | 64));
        // A results row without discipline still gets a colour.
        RuntimeEnvironment.getApplication().getResources().getColor(SportApp.getResourceColorDiscipline(0));

        // A fresh database starts with all nine disciplines, 511; after the reset, the instance
        // reads back 2|8 = 10.
        assertEquals(511, SportApp.getInstance().getFilterDisciplines());
        SportApp.getInstance().setFilterDisciplines(2 | 8);
        Screens.resetSingletons(SportApp.class);
        assertEquals(2 | 8, SportApp.getInstance().getFilterDisciplines());
    }

    @Test
    public void resultsArePagedAndFilteredByTheServer() throws Exception {
        ArrayList<Show> first = results(0, null, null, 511);
        // The second page starts at offset 50, right after the 50 shows of the first page, and is
        // partly filled, so it is the last one.
        ArrayList<Show> second = results(50, null, null, 511);
        assertEquals(50, first.size());
        assertTrue(second.size() > 0 && second.size() < 50);
        HashSet<Integer> uids = new HashSet<>();
        for (Show show : first) uids.add(show.getShowUid());
        // HashSet.add returns false for a uid already present, so no show may appear on both
        // pages.
        for (Show show : second) assertTrue(uids.add(show.getShowUid()));

        ArrayList<Show> swiss = results(0, null, "SUI", 511);
        assertFalse(swiss.isEmpty());
        for (Show show : swiss) assertEquals("SUI", show.getNOC());
        // Only the reining filter and the "oklahoma" text together narrow the list to exactly one
        // show.
        ArrayList<Show> reining = results(0, "oklahoma", null, FEIDiscipline.FEIDisciplineReining);
        assertEquals(1, reining.size());
        assertEquals(FEIDiscipline.FEIDisciplineReining, reining.get(0).getDiscipline());
    }

    private static ArrayList<Show> results(int offset, String search, String noc, int disciplines) throws Exception {
        final AtomicReference<ArrayList<Show>> out = new AtomicReference<>();
        SportApp.getInstance().downloadResultsShows(2026, 50, offset, search, noc, disciplines, new SportApp.DownloadResultsListener() {
            @Override
            public void onSuccess(ArrayList<Show> results) {
                out.set(results);
            }

            @Override
            public void onFailed() {
                // Throwing here leaves out unset, so the wait below reaches its limit rather than
                // returning a partial list.
                throw new AssertionError("results download failed");
            }
        });
        Screens.idleUntil(() -> out.get() != null, 10000);
        return out.get();
    }

    @Test
    public void searchStartedOffTheMainThreadAnswersOnIt() throws Exception {
        final AtomicReference<ArrayList<?>> out = new AtomicReference<>();
        final AtomicReference<Boolean> onMain = new AtomicReference<>();
        // AthletesFragment starts the search from its Timer thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SportApp.getInstance().searchAthlete("berg", new SportApp.SearchListener() {
                    @Override
                    public void onFinish(boolean success, ArrayList<?> list) {
                        // Checks that the answer comes back on the main looper even though the
                        // search was started on another thread.
                        onMain.set(Looper.myLooper() == Looper.getMainLooper());
                        out.set(list);
                    }
                });
            }
        }).start();
        Screens.idleUntil(() -> out.get() != null, 10000);

        assertTrue(onMain.get());
        assertFalse(out.get().isEmpty());
        for (Object athlete : out.get()) assertTrue(((Athlete) athlete).containsTextIgnoreCase("berg"));
    }

    @Test
    public void consultedHistoryIsMostRecentFirstAndKept() throws Exception {
        Athlete anna = Athlete.fromJSONObject(new JSONObject("{\"personUid\":1,\"firstName\":\"Anna\",\"familyName\":\"Berger\",\"countryCodeNOC\":\"GER\"}"));
        Athlete lucas = Athlete.fromJSONObject(new JSONObject("{\"personUid\":2,\"firstName\":\"Lucas\",\"familyName\":\"Martin\",\"countryCodeNOC\":\"FRA\"}"));
        Horse cornet = Horse.fromJSONObject(new JSONObject("{\"horseUid\":1,\"feiId\":\"104GE01\",\"completeName\":\"Cornet Blue\"}"));
        Horse star = Horse.fromJSONObject(new JSONObject("{\"horseUid\":3,\"feiId\":\"104FR03\",\"completeName\":\"Quick Star\"}"));
        SportApp app = SportApp.getInstance();
        // Anna is consulted twice: the history keeps one copy and moves her back to the front,
        // giving Anna then Lucas, while the horses come back as Quick Star then Cornet Blue.
        app.consultsAthlete(anna);
        app.consultsAthlete(lucas);
        app.consultsAthlete(anna);
        app.consultsHorse(cornet);
        app.consultsHorse(star);

        // A new start of the app reads the same history back.
        Screens.resetSingletons(SportApp.class);
        ArrayList<Athlete> athletes = SportApp.getInstance().getConsultationAthletesHistory();
        assertEquals(2, athletes.size());
        assertEquals("Anna Berger", athletes.get(0).getLabelName());
        assertEquals(2, athletes.get(1).getPersonUid());
        ArrayList<Horse> horses = SportApp.getInstance().getConsultationHorsesHistory();
        assertEquals(2, horses.size());
        assertEquals("Quick Star", horses.get(0).getName());
        assertEquals(1, horses.get(1).getHorseUid());
    }
}
