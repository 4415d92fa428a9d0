/*
 * Keeps one process-wide User. Its constructor restores a stored login answer into the inherited
 * person fields, the role flags and the token, and login and logout tell registered listeners when
 * that state changes. Apart from login and the invitation calls, each server call goes through
 * request with an Answer subclass: its read parses the JSON into one cached list or map, and then
 * the caller's callback learns success or failure. A cached value is reused unless the caller
 * forces a refresh. clear resets every cache, so logout and a failed login leave nothing of the
 * previous person, and my entries also fall back to EntriesDatabase when the server cannot be
 * reached.
 */
package org.velvolor.sportapp.classes;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;

import org.velvolor.sportapp.BuildConfig;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in person. The login answer (token, person, groups and rights) is the session; it is
 * kept in the "user" preferences only when the user asked to stay logged. Every list is loaded
 * from the server and reused until a refresh is forced; my entries also have an offline copy.
 */
public class User extends Person {

    /**
     * Told true after a successful login and false after logout, in registration order.
     */
    public interface UserListener {
        void onStatusChanged(boolean logged);
    }

    /**
     * onFailed gets true only when no response came back at all.
     */
    public interface LoginListener {
        void onSuccess();

        void onFailed(boolean connectionDown);
    }

    /**
     * Receives the cached list directly, with no request, or the freshly parsed one; onFailed
     * covers both a failed request and an answer that does not parse.
     */
    public interface RequestAssignmentLister {
        void onSuccess(ArrayList<Assignment> assignments);

        void onFailed();
    }

    /**
     * data is the cached array for the query, or null when there is none; on a failed refresh it
     * can still be the earlier copy.
     */
    public interface EntryViewerEntriesListener {
        void onFinish(boolean success, JSONArray data);
    }

    /**
     * On failure the list holds whatever rankings were parsed before the error, possibly none.
     */
    public interface EntryViewerRankingsListener {
        void onFinish(boolean success, ArrayList<Ranking> rankings);
    }

    private static User instance;

    /**
     * Non-null exactly while logged in; isLogged tests only this field.
     */
    private String jsonWebToken;
    /**
     * Bit mask that the role tests check; 0 after clear, so every role test is false.
     */
    private int groups;
    private boolean canShowEntryViewer, canShowTeamReports, canSendInvitations;
    private Athlete athlete;
    private ArrayList<UserListener> userListeners = new ArrayList<>();

    /**
     * Never null after clear. myEntriesLoaded turns true only after a server read, so the offline
     * copy does not stop the next request from going to the server.
     */
    private ArrayList<UserEntry> entries;
    private boolean myEntriesLoaded;
    /**
     * null means not loaded yet, which the request methods tell apart from an empty answer; the
     * getters hand out an empty list instead.
     */
    private ArrayList<AccessEntries> invitationsReceived;
    private ArrayList<Invitation> invitationsSent;
    /**
     * Entries per showUid, filled by requestEntriesShow.
     */
    private HashMap<Integer, ArrayList<UserEntry>> officialEntries;
    private ArrayList<Assignment> assignments;
    /**
     * Past assignments per year; the upcoming ones live in assignments.
     */
    private HashMap<Integer, ArrayList<Assignment>> assignmentsHistory;
    private JSONArray entryViewerWeeks;
    /**
     * Keyed by the whole query string built in requestEntryViewerEntriesRanking.
     */
    private HashMap<String, JSONArray> entryViewerEntries;
    private HashMap<Integer, ArrayList<Result>> myResults;

    /**
     * synchronized so two threads cannot each build an instance.
     */
    public static synchronized User getInstance() {
        if (instance == null) {
            instance = new User();
        }
        return instance;
    }

    /**
     * clear runs first so every map exists even with no stored session. The calls that can throw
     * in setSession come before any field is set, so a stored answer that does not parse leaves
     * the cleared state, and removing it spares the next start the same failure.
     */
    private User() {
        clear();
        String session = preferences().getString("session", null);
        if (session != null) {
            try {
                setSession(new JSONObject(session));
            } catch (JSONException e) {
                preferences().edit().remove("session").commit();
            }
        }
    }

    /**
     * Private "user" preferences, opened again on each use through the application context.
     */
    private static SharedPreferences preferences() {
        return SportAppApplication.getAppContext().getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    private void clear() {
        jsonWebToken = null;
        groups = 0;
        canShowEntryViewer = canShowTeamReports = canSendInvitations = false;
        athlete = null;
        firstName = familyName = countryCodeNOC = email = null;
        personUid = feiId = gender = 0;
        entries = new ArrayList<>();
        myEntriesLoaded = false;
        invitationsReceived = null;
        invitationsSent = null;
        officialEntries = new HashMap<>();
        assignments = null;
        assignmentsHistory = new HashMap<>();
        entryViewerWeeks = null;
        entryViewerEntries = new HashMap<>();
        myResults = new HashMap<>();
    }

    /**
     * "token" and "person" are required; groups and the three rights default to 0 and false. The
     * token is set last, so isLogged is true only once the whole answer has been read.
     */
    private void setSession(JSONObject session) throws JSONException {
        String token = session.getString("token");
        Athlete person = Athlete.fromJSONObject(session.getJSONObject("person"));
        firstName = person.getFirstName();
        familyName = person.getFamilyName();
        countryCodeNOC = person.getCountryCodeNOC();
        email = person.getEmail();
        feiId = person.getFeiId();
        personUid = person.getPersonUid();
        gender = person.getGender();
        groups = session.optInt("groups", 0);
        canShowEntryViewer = session.optBoolean("canShowEntryViewer", false);
        canShowTeamReports = session.optBoolean("canShowTeamReports", false);
        canSendInvitations = session.optBoolean("canSendInvitations", false);
        athlete = person;
        jsonWebToken = token;
    }

    private void notifyUserListeners(boolean logged) {
        // A copy, as a listener may unregister while being told.
        for (UserListener listener : new ArrayList<>(userListeners)) {
            listener.onStatusChanged(logged);
        }
    }

    // Session

    public void login(String id, String password, final boolean stayLogged, final LoginListener listener) throws JSONException {
        // The request is built here rather than through request, and its response is the parsed
        // JSON object that setSession reads.
        JSONObject body = new JSONObject();
        body.put("username", id);
        body.put("password", password);
        HttpRequest request = new HttpRequest(BuildConfig.API_URL + "account/login", true, false);
        request.setJSONBody(body);
        request.execute(new HttpRequest.HttpResponse() {
            @Override
            public void onSuccess(String url, Object response) {
                try {
                    setSession((JSONObject) response);
                } catch (JSONException e) {
                    // Clearing also drops any earlier session, so the user ends logged out.
                    // onFailed(false) because the server did answer.
                    clear();
                    listener.onFailed(false);
                    return;
                }
                // Only the stored copy depends on stayLogged; the in-memory session holds until
                // logout or until the process ends. The raw answer is stored so the constructor
                // can parse it again.
                if (stayLogged) {
                    preferences().edit().putString("session", response.toString()).commit();
                } else {
                    preferences().edit().remove("session").commit();
                }
                // The offline copy may still hold the entries of a session that was not kept.
                EntriesDatabase.getInstance().clearMyEntries();
                listener.onSuccess();
                notifyUserListeners(true);
                // Runs after setSession, because registerDeviceToken does nothing unless isLogged.
                registerDeviceToken();
            }

            @Override
            public void onSuccessBgThread(String url, Object response) {
            }

            @Override
            public void onFailed(String url, Object response) {
                // A refusal comes with the server's status; no answer at all means no connection.
                listener.onFailed(response == null);
            }
        });
    }

    /**
     * Stored and offline data are removed and fields cleared before listeners hear false, so a
     * listener already sees isLogged() false.
     */
    public void logout() {
        preferences().edit().remove("session").commit();
        EntriesDatabase.getInstance().clearMyEntries();
        clear();
        notifyUserListeners(false);
    }

    public boolean isLogged() {
        return jsonWebToken != null;
    }

    public String getJsonWebToken() {
        return jsonWebToken;
    }

    /**
     * Duplicates are ignored, so each listener is told once per change.
     */
    public void addUserListener(UserListener listener) {
        if (!userListeners.contains(listener)) {
            userListeners.add(listener);
        }
    }

    public void removeUserListener(UserListener listener) {
        userListeners.remove(listener);
    }

    /**
     * Sends this device's push token, so the server can reach the logged-in user.
     */
    public void registerDeviceToken() {
        // The messaging service keeps the device's push token in the "push" preferences.
        String token = SportAppApplication.getAppContext().getSharedPreferences("push", Context.MODE_PRIVATE)
                .getString("token", null);
        // Nothing is sent while logged out or before a push token exists; login calls this again
        // once the session is set.
        if (!isLogged() || token == null) {
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("deviceToken", token);
            body.put("platform", "android");
        } catch (JSONException e) {
            return;
        }
        // A null done means the outcome is not reported to anyone.
        request("account/device", body, new Answer(null) {
            @Override
            void read(Object response) {
            }
        });
    }

    public Athlete toAthlete() {
        // null when logged out, since clear resets it.
        return athlete;
    }

    public String getFeiIdAsString() {
        // Gives "0" after clear.
        return String.valueOf(feiId);
    }

    // Roles

    public boolean isAthlete() {
        // Each role is one bit of groups; a user can hold several at once.
        return (groups & FEIPersonGroup.FEIPersonGroupFEIAthlete) != 0;
    }

    public boolean isOfficial() {
        return (groups & FEIPersonGroup.FEIPersonGroupFEIOfficial) != 0;
    }

    public boolean isOCMember() {
        return (groups & FEIPersonGroup.FEIPersonGroupOCMember) != 0;
    }

    public boolean isAccountExecutive() {
        return (groups & FEIPersonGroup.FEIPersonGroupAccountExecutive) != 0;
    }

    public boolean canShowEntryViewer() {
        return canShowEntryViewer;
    }

    public boolean canShowTeamReports() {
        // Needs both the build flag and the server's right.
        return BuildConfig.TEAM_REPORT && canShowTeamReports;
    }

    public boolean canSendInvitations() {
        return canSendInvitations;
    }

    // Requests

    /**
     * Reads a successful answer into the user's lists, then tells done (false when the answer
     * does not parse).
     */
    private abstract static class Answer implements HttpRequest.HttpResponse {
        /**
         * May be null; finish then does nothing.
         */
        private final HttpRequest.RequestResponse done;

        Answer(HttpRequest.RequestResponse done) {
            this.done = done;
        }

        abstract void read(Object response) throws JSONException;

        @Override
        public void onSuccess(String url, Object response) {
            boolean success = true;
            try {
                // A parse error turns the server's success into a failure for done.
                read(response);
            } catch (JSONException e) {
                success = false;
            }
            finish(done, success);
        }

        @Override
        public void onSuccessBgThread(String url, Object response) {
        }

        @Override
        public void onFailed(String url, Object response) {
            finish(done, false);
        }
    }

    private static void finish(HttpRequest.RequestResponse done, boolean success) {
        if (done != null) {
            done.onFinish(success);
        }
    }

    /**
     * The path is appended to the API base URL and may carry its own query string; the body is set
     * only when given.
     */
    private static void request(String path, JSONObject body, Answer answer) {
        HttpRequest request = new HttpRequest(BuildConfig.API_URL + path, true, true);
        if (body != null) {
            request.setJSONBody(body);
        }
        request.execute(answer);
    }

    private static <T> ArrayList<T> orEmpty(ArrayList<T> list) {
        // A fresh empty list each call, so anything added to it is not kept in the cache.
        return list != null ? list : new ArrayList<T>();
    }

    // Entries

    /**
     * My entries and the received invitations; done is told once, after both.
     */
    public void requestEntries(final HttpRequest.RequestResponse requestResponse, boolean forceRefresh) {
        // Single-element arrays, because the anonymous callback can change only captured final
        // objects. Each finish ANDs its result and counts down, and requestResponse is told when
        // the second one lands. Example: entries fail and invitations succeed, so left goes 2→1→0,
        // success becomes true&false, and the result is false. Either half may finish at once from
        // its cache.
        final int[] left = {2};
        final boolean[] success = {true};
        HttpRequest.RequestResponse both = new HttpRequest.RequestResponse() {
            @Override
            public void onFinish(boolean requestSuccess) {
                success[0] &= requestSuccess;
                if (--left[0] == 0) {
                    finish(requestResponse, success[0]);
                }
            }
        };
        requestMyEntries(both, forceRefresh);
        requestInvitationsReceived(both, forceRefresh);
    }

    /**
     * Without the server, the offline copy of the last entries received is shown.
     */
    public void requestMyEntries(final HttpRequest.RequestResponse requestResponse, boolean forceRefresh) {
        if (!forceRefresh && myEntriesLoaded) {
            finish(requestResponse, true);
            return;
        }
        request("entries", null, new Answer(new HttpRequest.RequestResponse() {
            @Override
            public void onFinish(boolean success) {
                // The offline copy replaces the list only if the server never answered during this
                // session, so a failed refresh keeps the server list; the failure is still
                // reported.
                if (!success && !myEntriesLoaded) {
                    entries = EntriesDatabase.getInstance().getMyEntries();
                }
                finish(requestResponse, success);
            }
        }) {
            @Override
            void read(Object response) {
                entries = parseEntries((JSONArray) response);
                myEntriesLoaded = true;
                // Every successful read overwrites the offline copy.
                EntriesDatabase.getInstance().saveMyEntries(entries);
            }
        });
    }

    public ArrayList<UserEntry> getEntries() {
        return entries;
    }

    public int getNumberOfAcceptedEntries() {
        // Wraps my own entries with this user as their person, to reuse its counting of accepted
        // entries.
        return new AccessEntries(this, entries).getNumberOfAcceptedEntries();
    }

    /**
     * Entries: each has a show, an event, an optional athlete and its horses with their
     * status. An entry that does not parse is left out.
     */
    public static ArrayList<UserEntry> parseEntries(JSONArray json) {
        // Each entry is parsed in its own try, so a bad entry is skipped and the rest are kept.
        // Each entry gets its own Show with its Event added. A missing or null "athlete" (isNull
        // covers both) gives an entry without athlete. Every "horses" element groups horses under
        // one status; a slot becomes an empty Horse marked isSlot instead of being parsed.
        ArrayList<UserEntry> list = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            try {
                JSONObject jsonEntry = json.getJSONObject(i);
                Show show = Show.fromJSONObject(jsonEntry.getJSONObject("show"));
                Event event = Event.fromJSONObject(jsonEntry.getJSONObject("event"), show);
                show.addEvent(event);
                UserEntry entry = jsonEntry.isNull("athlete") ? new UserEntry(event)
                        : new UserEntry(event, Athlete.fromJSONObject(jsonEntry.getJSONObject("athlete")));
                entry.setIsCarriage(jsonEntry.optBoolean("isCarriage", false));
                JSONArray jsonEntryHorses = jsonEntry.getJSONArray("horses");
                for (int j = 0; j < jsonEntryHorses.length(); j++) {
                    JSONObject jsonEntryHorse = jsonEntryHorses.getJSONObject(j);
                    JSONArray jsonHorses = jsonEntryHorse.getJSONArray("horses");
                    ArrayList<Horse> horses = new ArrayList<>();
                    for (int k = 0; k < jsonHorses.length(); k++) {
                        JSONObject jsonHorse = jsonHorses.getJSONObject(k);
                        boolean isSlot = jsonHorse.optBoolean("isSlot", false);
                        Horse horse = isSlot ? new Horse() : Horse.fromJSONObject(jsonHorse);
                        horse.isSlot = isSlot;
                        horses.add(horse);
                    }
                    entry.addEntryHorse(new EntryHorse(horses, jsonEntryHorse.getInt("status"), entry));
                }
                list.add(entry);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    // Invitations

    public void requestInvitationsReceived(HttpRequest.RequestResponse requestResponse, boolean refresh) {
        if (!refresh && invitationsReceived != null) {
            finish(requestResponse, true);
            return;
        }
        request("entries/invitations/received", null, new Answer(requestResponse) {
            @Override
            void read(Object response) throws JSONException {
                JSONArray json = (JSONArray) response;
                ArrayList<AccessEntries> list = new ArrayList<>();
                for (int i = 0; i < json.length(); i++) {
                    JSONObject jsonInvitation = json.getJSONObject(i);
                    list.add(new AccessEntries(Person.fromJSONObject(jsonInvitation.getJSONObject("person")),
                            parseEntries(jsonInvitation.getJSONArray("entries"))));
                }
                invitationsReceived = list;
            }
        });
    }

    public void requestInvitationsSent(HttpRequest.RequestResponse requestResponse, boolean refresh) {
        if (!refresh && invitationsSent != null) {
            finish(requestResponse, true);
            return;
        }
        request("entries/invitations/sent", null, new Answer(requestResponse) {
            @Override
            void read(Object response) throws JSONException {
                JSONArray json = (JSONArray) response;
                ArrayList<Invitation> list = new ArrayList<>();
                for (int i = 0; i < json.length(); i++) {
                    JSONObject jsonInvitation = json.getJSONObject(i);
                    // optString gives "" when the key is missing. The code is compared
                    // case-insensitively with each connection from Groom to Other, and the last
                    // match wins; with no match it stays None.
                    String connectionCode = jsonInvitation.optString("connectionTypeCode");
                    int connection = FEIPersonConnection.FEIConnectionNone;
                    for (int c = FEIPersonConnection.FEIConnectionGroom; c <= FEIPersonConnection.FEIConnectionOther; c++) {
                        if (connectionCode.equalsIgnoreCase(SportApp.connectionCodeWithFEIPersonConnection(c))) {
                            connection = c;
                        }
                    }
                    // Only "V_ALL_ENTRIES" grants all entries; any other or missing code means
                    // accepted ones only.
                    int access = "V_ALL_ENTRIES".equals(jsonInvitation.optString("roleTypeCode"))
                            ? FEIEntryStatus.EntryStatusAll : FEIEntryStatus.EntryStatusAccepted;
                    list.add(new Invitation(jsonInvitation.getInt("roleInvitationUid"),
                            Person.fromJSONObject(jsonInvitation.getJSONObject("person")), connection, access));
                }
                invitationsSent = list;
            }
        });
    }

    public ArrayList<AccessEntries> getInvitationsReceived() {
        return orEmpty(invitationsReceived);
    }

    public ArrayList<AccessEntries> getInvitationsReceivedVisibles() {
        ArrayList<AccessEntries> visibles = new ArrayList<>();
        for (AccessEntries accessEntries : getInvitationsReceived()) {
            if (accessEntries.isVisible()) {
                visibles.add(accessEntries);
            }
        }
        return visibles;
    }

    public boolean hasReceivedInvitations() {
        return !getInvitationsReceived().isEmpty();
    }

    public ArrayList<Invitation> getInvitationsSent() {
        return orEmpty(invitationsSent);
    }

    public boolean hasSentInvitations() {
        return !getInvitationsSent().isEmpty();
    }

    public void setAccessEntriesVisible(AccessEntries accessEntries, boolean visible) {
        // Changes only the object; no request is sent and nothing is stored here.
        accessEntries.setVisible(visible);
    }

    public void sendInvitation(final Invitation invitation, String email, final HttpRequest.RequestResponse requestResponse) {
        invitation.sendInvitation(email, whenSent(invitation, requestResponse));
    }

    public void sendInvitationToNewPerson(Invitation invitation, Person person, HttpRequest.RequestResponse requestResponse) {
        invitation.sendInvitation(person, whenSent(invitation, requestResponse));
    }

    private HttpRequest.RequestResponse whenSent(final Invitation invitation, final HttpRequest.RequestResponse requestResponse) {
        return new HttpRequest.RequestResponse() {
            @Override
            public void onFinish(boolean success) {
                // The cache is updated only when it was loaded. Otherwise it stays null and is
                // fetched whole on the next request.
                if (success && invitationsSent != null) {
                    invitationsSent.add(invitation);
                }
                finish(requestResponse, success);
            }
        };
    }

    public void cancelInvitation(final Invitation invitation, final HttpRequest.RequestResponse requestResponse) {
        invitation.cancelInvitation(new HttpRequest.RequestResponse() {
            @Override
            public void onFinish(boolean success) {
                if (success && invitationsSent != null) {
                    // Removes this same Invitation object from the loaded cache after the server
                    // call succeeds.
                    invitationsSent.remove(invitation);
                }
                finish(requestResponse, success);
            }
        });
    }

    // Official

    public void requestEntriesShow(final Show show, HttpRequest.RequestResponse requestResponse, boolean forceRefresh) {
        if (!forceRefresh && officialEntries.containsKey(show.getShowUid())) {
            finish(requestResponse, true);
            return;
        }
        request("entries/show/" + show.getShowUid(), null, new Answer(requestResponse) {
            @Override
            void read(Object response) {
                officialEntries.put(show.getShowUid(), parseEntries((JSONArray) response));
            }
        });
    }

    public ArrayList<UserEntry> getOfficialEntriesShow(Show show) {
        return orEmpty(officialEntries.get(show.getShowUid()));
    }

    public void requestAssignments(final RequestAssignmentLister listener, boolean hardRefresh) {
        if (!hardRefresh && assignments != null) {
            // The cached path calls back at once, with no request.
            listener.onSuccess(assignments);
            return;
        }
        // Year 0 tells assignmentsDone to answer with the upcoming list.
        request("official/assignments", null, new Answer(assignmentsDone(listener, 0)) {
            @Override
            void read(Object response) throws JSONException {
                assignments = parseAssignments((JSONArray) response);
            }
        });
    }

    public void requestAssignmentsHistory(final int year, final RequestAssignmentLister listener, boolean hardRefresh) {
        if (!hardRefresh && assignmentsHistory.containsKey(year)) {
            listener.onSuccess(assignmentsHistory.get(year));
            return;
        }
        request("official/assignments/history?year=" + year, null, new Answer(assignmentsDone(listener, year)) {
            @Override
            void read(Object response) throws JSONException {
                assignmentsHistory.put(year, parseAssignments((JSONArray) response));
            }
        });
    }

    /**
     * year 0 stands for the upcoming assignments.
     */
    private HttpRequest.RequestResponse assignmentsDone(final RequestAssignmentLister listener, final int year) {
        return new HttpRequest.RequestResponse() {
            @Override
            public void onFinish(boolean success) {
                if (success) {
                    // A year other than 0 is read back from the history map, which read filled
                    // just before done ran.
                    listener.onSuccess(year == 0 ? assignments : assignmentsHistory.get(year));
                } else {
                    listener.onFailed();
                }
            }
        };
    }

    /**
     * The events of one showUid share one Show instance, which lists them once each.
     */
    private static ArrayList<Assignment> parseAssignments(JSONArray json) throws JSONException {
        // One bad assignment throws and fails the whole list, unlike parseEntries. Shows are
        // deduplicated by showUid, keeping the first one parsed, and events by eventUid, so all
        // assignments for one event share a single Event.
        ArrayList<Assignment> list = new ArrayList<>();
        HashMap<Integer, Show> shows = new HashMap<>();
        HashMap<Integer, Event> events = new HashMap<>();
        for (int i = 0; i < json.length(); i++) {
            JSONObject jsonAssignment = json.getJSONObject(i);
            Show show = Show.fromJSONObject(jsonAssignment.getJSONObject("show"));
            if (shows.containsKey(show.getShowUid())) {
                show = shows.get(show.getShowUid());
            } else {
                shows.put(show.getShowUid(), show);
            }
            JSONObject jsonEvent = jsonAssignment.getJSONObject("event");
            Event event = events.get(jsonEvent.getInt("eventUid"));
            if (event == null) {
                event = SportApp.parseEvent(jsonEvent, show);
                events.put(event.getEventUid(), event);
            }
            // assignmentGroup defaults to 0 when absent.
            list.add(new Assignment(event, jsonAssignment.getString("role"), jsonAssignment.optInt("assignmentGroup", 0)));
        }
        return list;
    }

    // Entry viewer

    public void requestEntryViewerWeeks(HttpRequest.RequestResponse requestResponse, boolean forceRefresh) {
        if (!forceRefresh && entryViewerWeeks != null) {
            finish(requestResponse, true);
            return;
        }
        request("entryviewer/weeks", null, new Answer(requestResponse) {
            @Override
            void read(Object response) {
                // The raw array is kept as the server sent it.
                entryViewerWeeks = (JSONArray) response;
            }
        });
    }

    public JSONArray getEntryViewerWeeks() {
        // A new empty array each time when nothing is loaded.
        return entryViewerWeeks != null ? entryViewerWeeks : new JSONArray();
    }

    public void requestEntryViewerLonginesRankingsYear(int year, int week, final EntryViewerRankingsListener listener) {
        // Not cached: every call sends a request and fills a new list.
        final ArrayList<Ranking> rankings = new ArrayList<>();
        request("entryviewer/rankings?year=" + year + "&week=" + week, null, new Answer(new HttpRequest.RequestResponse() {
            @Override
            public void onFinish(boolean success) {
                listener.onFinish(success, rankings);
            }
        }) {
            @Override
            void read(Object response) throws JSONException {
                JSONArray json = (JSONArray) response;
                for (int i = 0; i < json.length(); i++) {
                    rankings.add(Ranking.fromJSONObject(json.getJSONObject(i)));
                }
            }
        });
    }

    public void requestEntryViewerEntriesRanking(Ranking ranking, int year, int week, final EntryViewerEntriesListener listener, boolean forceRefresh) {
        if (ranking == null) {
            // No ranking published for the week yet (a pull to refresh before one is chosen).
            listener.onFinish(false, null);
            return;
        }
        // The same string serves as cache key and URL query. Example: rankingUid 7, year 1, week 3
        // gives "rankingUid=7&year=1&week=3".
        final String query = "rankingUid=" + ranking.getRankingUid() + "&year=" + year + "&week=" + week;
        if (!forceRefresh && entryViewerEntries.containsKey(query)) {
            listener.onFinish(true, entryViewerEntries.get(query));
            return;
        }
        request("entryviewer/entries?" + query, null, new Answer(new HttpRequest.RequestResponse() {
            @Override
            public void onFinish(boolean success) {
                // On failure this passes any earlier copy for the query, or null.
                listener.onFinish(success, entryViewerEntries.get(query));
            }
        }) {
            @Override
            void read(Object response) {
                entryViewerEntries.put(query, (JSONArray) response);
            }
        });
    }

    // My results

    public void requestMyResults(final int year, HttpRequest.RequestResponse requestResponse, boolean refresh) {
        if (!refresh && myResults.containsKey(year)) {
            finish(requestResponse, true);
            return;
        }
        // Uses the session's personUid, so it is meaningful only while logged in.
        request("athlete/" + personUid + "/results?year=" + year, null, new Answer(requestResponse) {
            @Override
            void read(Object response) throws JSONException {
                JSONArray json = (JSONArray) response;
                ArrayList<Result> results = new ArrayList<>();
                for (int i = 0; i < json.length(); i++) {
                    JSONObject jsonShow = json.getJSONObject(i);
                    // Each element is a show, parsed from the same object that carries its
                    // "results" array.
                    Show show = Show.fromJSONObject(jsonShow);
                    JSONArray jsonResults = jsonShow.getJSONArray("results");
                    for (int j = 0; j < jsonResults.length(); j++) {
                        JSONObject jsonResult = jsonResults.getJSONObject(j);
                        Event event = Event.fromJSONObject(jsonResult.getJSONObject("event"), show);
                        Competition competition = Competition.fromJSONObject(jsonResult.getJSONObject("competition"), event);
                        // Results are tied to the session's Athlete. A null rankPosition becomes
                        // 0, and obstacleHeight may be null.
                        Result result = Result.newResult(athlete, Horse.fromJSONObject(jsonResult.getJSONObject("horse")), competition, null,
                                jsonResult.isNull("rankPosition") ? 0 : jsonResult.getInt("rankPosition"),
                                jsonResult.getString("positionStatusUid"));
                        result.setObstacleHeight(MyJSONObject.optString(jsonResult, "obstacleHeight", null));
                        results.add(result);
                    }
                }
                myResults.put(year, results);
            }
        });
    }

    public ArrayList<Result> getMyResults(int year) {
        return orEmpty(myResults.get(year));
    }
}
