/*
 * Exercises the User singleton: login outcomes and listener calls, role flags from the login
 * answer, sessions kept across a restart, parsed entries and received invitations, and entries
 * read back offline. The helpers login and requestMyEntries turn callbacks into return values,
 * waiting through Screens.idleUntil up to 10000. offline points the sportapp.server property at a
 * local port for the span of a Runnable and restores it afterwards. restart resets the User
 * singleton so it is built again from what was kept. Each test starts from Screens.freshDatabase,
 * and tearDown resets User and EntriesDatabase.
 */
package org.velvolor.sportapp.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.velvolor.sportapp.Screens;

/** User against the test server (started by the surefire listener, reached through sportapp.server). */
@RunWith(RobolectricTestRunner.class)
public class UserTest {

    @Before
    public void freshDatabase() throws Exception {
        Screens.freshDatabase();
    }

    @After
    public void tearDown() throws Exception {
        Screens.resetSingletons(User.class, EntriesDatabase.class);
    }

    /** "ok", "refused" or "offline". */
    private static String login(String id, String password, boolean stayLogged) throws Exception {
        // One-element arrays let the anonymous listener and the lambda write a result that a
        // captured local could not hold.
        String[] answer = {null};
        User.getInstance().login(id, password, stayLogged, new User.LoginListener() {
            @Override public void onSuccess() { answer[0] = "ok"; }
            // connectionDown separates an unreachable server ("offline") from credentials the
            // server refused ("refused").
            @Override public void onFailed(boolean connectionDown) { answer[0] = connectionDown ? "offline" : "refused"; }
        });
        Screens.idleUntil(() -> answer[0] != null, 10000);
        return answer[0];
    }

    private static boolean requestMyEntries() throws Exception {
        Boolean[] done = {null};
        User.getInstance().requestMyEntries(success -> done[0] = success, true);
        Screens.idleUntil(() -> done[0] != null, 10000);
        return done[0];
    }

    /** A new run of the app: the singleton is built again from what was kept. */
    private static void restart() throws Exception {
        Screens.resetSingletons(User.class);
    }

    private static void offline(Runnable r) {
        String server = System.getProperty("sportapp.server");
        // Nothing is expected to answer on port 1, so any request made inside r fails to connect;
        // finally puts the address back even if r throws.
        System.setProperty("sportapp.server", "http://127.0.0.1:1");
        try {
            r.run();
        } finally {
            System.setProperty("sportapp.server", server);
        }
    }

    @Test
    public void loginTellsListenersAndLogoutClearsTheSession() throws Exception {
        List<Boolean> told = new ArrayList<>();
        // told::add appends every value the listener receives, so one login and one logout leave
        // [true, false].
        User.getInstance().addUserListener(told::add);
        assertEquals("ok", login("10001", "athlete1", false));
        User user = User.getInstance();
        assertTrue(user.isLogged());
        // The full name puts the family name before the first name.
        assertEquals("Berger Anna", user.getFullName());
        assertEquals("10001", user.getFeiIdAsString());
        assertEquals(1, user.toAthlete().getPersonUid());

        user.logout();
        assertEquals(List.of(true, false), told);
        assertFalse(user.isLogged());
        assertEquals(null, user.getJsonWebToken());
    }

    @Test
    public void loginRefusedOrOffline() throws Exception {
        assertEquals("refused", login("anna", "wrong", false));
        String[] answer = {null};
        offline(() -> {
            try {
                answer[0] = login("anna", "athlete1", false);
            } catch (Exception e) {
                // Runnable.run cannot throw checked exceptions, so the exception from login is
                // wrapped to leave the lambda.
                throw new RuntimeException(e);
            }
        });
        assertEquals("offline", answer[0]);
        assertFalse(User.getInstance().isLogged());
    }

    @Test
    public void sessionKeptAcrossRestartOnlyWhenAsked() throws Exception {
        // Only the login with stayLogged true survives restart; after the same account logs in
        // with false, the rebuilt singleton is logged out.
        login("official", "official1", true);
        restart();
        assertTrue(User.getInstance().isLogged());
        assertTrue(User.getInstance().isOfficial());
        assertEquals(20001, User.getInstance().getFeiId());

        User.getInstance().logout();
        login("official", "official1", false);
        restart();
        assertFalse(User.getInstance().isLogged());
    }

    @Test
    public void rolesFromTheLoginAnswer() throws Exception {
        String[][] accounts = {{"anna", "athlete1", "AVI"}, {"official", "official1", "O"}, {"ocmember", "ocmember1", "CV"},
                {"executive", "executive1", "XT"}, {"fan", "fan123", ""}};
        for (String[] account : accounts) {
            login(account[0], account[1], false);
            User u = User.getInstance();
            // One letter per flag in a fixed order, so for example anna's "AVI" means athlete,
            // entry viewer and invitations, and fan's empty string means no flag is set. The
            // account id is the assertion message.
            String roles = (u.isAthlete() ? "A" : "") + (u.isOfficial() ? "O" : "") + (u.isOCMember() ? "C" : "")
                    + (u.isAccountExecutive() ? "X" : "") + (u.canShowEntryViewer() ? "V" : "")
                    + (u.canShowTeamReports() ? "T" : "") + (u.canSendInvitations() ? "I" : "");
            assertEquals(account[0], account[2], roles);
            u.logout();
        }
    }

    @Test
    public void entriesAndReceivedInvitationsParsedWithTheirStatuses() throws Exception {
        login("anna", "athlete1", false);
        Boolean[] done = {null};
        User.getInstance().requestEntries(success -> done[0] = success, false);
        Screens.idleUntil(() -> done[0] != null, 10000);
        assertTrue(done[0]);

        User user = User.getInstance();
        List<Integer> statuses = new ArrayList<>();
        int slots = 0;
        for (UserEntry entry : user.getEntries()) {
            for (EntryHorse entryHorse : entry.getEntryHorses()) {
                statuses.add(entryHorse.getStatus());
                slots += entryHorse.getFirstHorse().isSlot ? 1 : 0;
            }
        }
        // Sorted because entry order is not fixed; the nine statuses are distinct powers of two
        // from 2 to 512, one per entry horse.
        Collections.sort(statuses);
        assertEquals(List.of(2, 4, 8, 16, 32, 64, 128, 256, 512), statuses);
        assertEquals(1, slots);
        assertEquals(1, user.getNumberOfAcceptedEntries());

        // Sven Larsen lets Anna see his accepted entries only.
        assertEquals(2, user.getInvitationsReceived().size());
        for (AccessEntries received : user.getInvitationsReceived()) {
            if (received.getPerson().getFeiId() == 10004) {
                assertEquals(1, received.getNumberOfAcceptedEntries());
                assertEquals(1, received.getEntries().size());
                // Hiding the invitation from 10004 leaves one of the two received invitations in
                // the visible list.
                user.setAccessEntriesVisible(received, false);
            }
        }
        assertEquals(1, user.getInvitationsReceivedVisibles().size());
    }

    @Test
    public void myEntriesReadBackOfflineAfterARestart() throws Exception {
        login("anna", "athlete1", true);
        assertTrue(requestMyEntries());
        List<String> online = describe(User.getInstance().getEntries());
        CountDownLatch saved = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so when this countDown runs,
        // every task queued on it before, such as saving the entries, has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(saved::countDown);
        assertTrue(saved.await(10, TimeUnit.SECONDS));

        restart();
        boolean[] success = {true};
        offline(() -> {
            try {
                success[0] = requestMyEntries();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The offline request fails, yet the entries the rebuilt singleton holds match the five
        // fetched online, so they came from what was kept.
        assertFalse(success[0]);
        assertEquals(5, online.size());
        assertEquals(online, describe(User.getInstance().getEntries()));
    }

    /**
     * Reduces each entry to venue, event type code and every horse with its status, so two entry
     * lists can be compared by value.
     */
    private static List<String> describe(List<UserEntry> entries) {
        List<String> out = new ArrayList<>();
        for (UserEntry entry : entries) {
            String s = entry.getEvent().getShow().getVenue() + " " + entry.getEvent().getTypeCode();
            for (EntryHorse entryHorse : entry.getEntryHorses())
                s += " " + entryHorse.getFirstHorse().getName() + ":" + entryHorse.getStatus();
            out.add(s);
        }
        return out;
    }
}
