// Stand-in for the remote API that can't be had: the account side of the test server (accounts, entries, invitations,
// assignments, entry viewer, my results) from accounts.json and the public data; changes stay while the server runs.
package org.velvolor.sportapp.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class AccountApi {
    private static final int ATHLETE = 2, OC_MEMBER = 32, OFFICIAL = 64;
    private static final int[] EV_STATUSES = {8, 4, 64, 512};
    private static final String[] EV_CODES = {"A-ACCEP", "A-DEFIN", "A-ADDITION", "A-WAIT"};
    private final PublicData publicData;
    private final JSONObject data;
    private final List<JSONObject> accounts = new ArrayList<>(), invitations = new ArrayList<>();
    private final Map<Integer, JSONObject> persons = new LinkedHashMap<>();
    private final Map<String, JSONObject> sessions = new HashMap<>(), requests = new HashMap<>();
    private int nextUid = 1000, nextFeiId = 30001;

    public AccountApi(JSONObject publicJson) throws Exception {
        publicData = new PublicData(publicJson);
        data = new JSONObject(new String(Files.readAllBytes(new File(System.getProperty("sportapp.data", "stubs/server/data"),
                "accounts.json").toPath()), StandardCharsets.UTF_8));
        JSONArray list = publicJson.getJSONArray("athletes");
        for (int i = 0; i < list.length(); i++)
            add(PublicData.athleteJson(list.getJSONObject(i)));
        list = data.getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) {
            JSONObject account = list.getJSONObject(i);
            JSONObject person = account.has("person") ? add(account.getJSONObject("person")) : persons.get(account.getInt("personUid"));
            account.put("person", person.put("email", account.getString("email")));
            accounts.add(account);
        }
        list = data.getJSONArray("persons");
        for (int i = 0; i < list.length(); i++)
            add(list.getJSONObject(i));
        list = data.getJSONArray("invitations");
        for (int i = 0; i < list.length(); i++)
            invitations.add(list.getJSONObject(i));
    }

    private JSONObject add(JSONObject person) throws JSONException {
        persons.put(person.getInt("personUid"), person);
        return person;
    }

    public synchronized Reply handle(String method, String path, Map<String, String> query, JSONObject body, String token) throws JSONException {
        String[] p = path.split("/");
        if (!p[0].equals("account") && !p[0].equals("entries") && !p[0].equals("official") && !p[0].equals("entryviewer")
                && !path.equals("person/search") && !(p[0].equals("athlete") && p.length == 3 && p[2].equals("results")))
            return null;
        try {
            JSONObject b = body != null ? body : new JSONObject();
            switch (path) {
                case "account": return match(b);
                case "account/new": return newPerson(b);
                case "account/create": return create(b);
                case "account/login": return login(b);
            }
            JSONObject me = token == null ? null : sessions.get(token);
            if (me == null)
                return Reply.status(401, "UNAUTHORIZED");
            Object answer = route(method, p, query, b, me);
            return answer instanceof Reply ? (Reply) answer : answer == null ? Reply.status(404, "NOT_FOUND") : new Reply(200, answer);
        } catch (JSONException | RuntimeException e) {
            return Reply.status(400, "INVALID_REQUEST");
        }
    }

    private Object route(String method, String[] p, Map<String, String> query, JSONObject b, JSONObject me) throws JSONException {
        int uid = me.getJSONObject("person").getInt("personUid");
        String path = String.join("/", p);
        switch (path) {
            case "account/device": me.put("deviceToken", b.getString("deviceToken")); return new JSONObject();
            case "entries": return entries(uid, null, false);
            case "entries/invitations/received": return invitations(uid, "to", 0);
            case "entries/invitations/sent": return invitations(uid, "from", 0);
            case "person/search": return search(uid, b.getString("q").trim().toLowerCase());
            case "official/assignments": return assignments(me, 0);
            case "official/assignments/history": return assignments(me, Integer.parseInt(query.get("year")));
        }
        if (p[0].equals("entryviewer"))
            return !me.optBoolean("canShowEntryViewer") ? Reply.status(403, "FORBIDDEN") : entryViewer(p[1], query, me);
        if (p[0].equals("athlete"))
            return publicData.athlete(Integer.parseInt(p[1])) == null ? null : publicData.results(Integer.parseInt(p[1]), 0, Integer.parseInt(query.get("year")), 0);
        if (!p[0].equals("entries") || p.length < 3)
            return null;
        if (p[1].equals("show")) {
            List<Integer> events = new ArrayList<>();
            for (JSONArray a : assignmentList(me))
                if (publicData.parentOf(publicData.event(a.getInt(0))).getInt("showUid") == Integer.parseInt(p[2]))
                    events.add(a.getInt(0));
            return entries(0, events, false);
        }
        if (p.length == 4 && p[1].equals("invitations") && p[2].equals("received")) {
            JSONArray received = invitations(uid, "to", Integer.parseInt(p[3]));
            return received.length() == 0 ? null : received.getJSONObject(0).get("entries");
        }
        if (p.length == 4 && p[1].equals("invitations") && p[2].equals("sent") && method.equals("PUT")) {
            JSONObject invitation = invitation(Integer.parseInt(p[3]), uid);
            String role = b.getString("roleTypeCode");
            if (invitation == null || !role.equals("V_ALL_ENTRIES") && !role.equals("V_ACCEPT_ENTRIES"))
                return invitation == null ? null : Reply.status(400, "INVALID_REQUEST");
            invitation.put("roleTypeCode", role);
            return new JSONObject();
        }
        if (p.length == 4 && p[1].equals("invitations") && p[2].equals("sent")) {
            if (!me.optBoolean("canSendInvitations"))
                return Reply.status(403, "FORBIDDEN");
            JSONObject invitation = new JSONObject().put("roleInvitationUid", nextUid++).put("from", uid)
                    .put("connectionTypeCode", b.getString("connectionTypeCode")).put("roleTypeCode", b.getString("roleTypeCode"))
                    .put("email", b.opt("email"));
            JSONObject to = p[3].equals("newPerson") ? add(new JSONObject().put("personUid", nextUid++)
                    .put("firstName", b.getString("firstName")).put("familyName", b.getString("familyName"))
                    .put("countryCodeNOC", b.opt("countryCodeNOC")).put("genderCode", b.opt("gender")).put("email", b.getString("email")))
                    : personWithFeiId(Integer.parseInt(p[3]));
            if (to == null)
                return null;
            invitations.add(invitation.put("to", to.getInt("personUid")));
            return new JSONObject().put("roleInvitationUid", invitation.getInt("roleInvitationUid"));
        }
        if (p.length == 3 && p[1].equals("invitations") && method.equals("DELETE")) {
            JSONObject invitation = invitation(Integer.parseInt(p[2]), uid);
            return invitation == null || !invitations.remove(invitation) ? null : new JSONObject();
        }
        return null;
    }

    // Accounts

    /** OK when the person is known, else UNKNOWN with the request account/new takes. */
    private Reply match(JSONObject b) throws JSONException {
        for (JSONObject person : persons.values())
            if (person.optString("firstName").equalsIgnoreCase(b.getString("firstName").trim())
                    && person.optString("familyName").equalsIgnoreCase(b.getString("familyName").trim())
                    && person.optString("countryCodeNOC").equals(b.getString("competingCountry"))
                    && person.optString("dateBirth", b.getString("dateBirth")).equals(b.getString("dateBirth")))
                return Reply.status(200, "OK");
        String request = UUID.randomUUID().toString();
        requests.put(request, b);
        return new Reply(200, new JSONObject().put("status", "UNKNOWN").put("request", request));
    }

    /** The person record of an unmatched request. */
    private Reply newPerson(JSONObject b) throws JSONException {
        JSONObject r = requests.remove(b.getString("request"));
        if (r == null)
            return Reply.status(404, "UNKNOWN_REQUEST");
        add(new JSONObject().put("personUid", nextUid++).put("feiId", nextFeiId++).put("firstName", r.getString("firstName").trim())
                .put("familyName", r.getString("familyName").trim()).put("countryCodeNOC", r.getString("competingCountry"))
                .put("email", r.getString("email")).put("dateBirth", r.getString("dateBirth")));
        return Reply.status(200, "OK");
    }

    private Reply create(JSONObject b) throws JSONException {
        String username = b.getString("userName"), email = b.getString("emailAddress");
        for (JSONObject account : accounts) {
            if (account.getString("username").equalsIgnoreCase(username))
                return Reply.status(409, "USERNAME_ALREADY_USED");
            if (account.getString("email").equalsIgnoreCase(email))
                return Reply.status(409, "DUPLICATED_EMAIL");
        }
        JSONObject person = add(new JSONObject().put("personUid", nextUid++).put("feiId", nextFeiId++)
                .put("firstName", b.getString("firstName")).put("familyName", b.getString("familyName"))
                .put("countryCodeNOC", b.getString("countryCodeNOC")).put("genderCode", b.getString("genderCode"))
                .put("dateBirth", b.getString("dateBirth")).put("email", email));
        accounts.add(new JSONObject().put("username", username).put("email", email).put("password", b.getString("password"))
                .put("groups", b.getInt("groups")).put("person", person));
        return Reply.status(200, "OK");
    }

    /** By user name, e-mail or feiId. */
    private Reply login(JSONObject b) throws JSONException {
        String login = b.getString("username").trim();
        for (JSONObject account : accounts)
            if ((login.equalsIgnoreCase(account.getString("username")) || login.equalsIgnoreCase(account.getString("email"))
                    || login.equals(account.getJSONObject("person").optString("feiId")))
                    && b.getString("password").equals(account.getString("password"))) {
                String token = UUID.randomUUID().toString();
                sessions.put(token, account);
                return new Reply(200, new JSONObject().put("token", token).put("person", account.get("person"))
                        .put("groups", account.getInt("groups")).put("canShowEntryViewer", account.optBoolean("canShowEntryViewer"))
                        .put("canShowTeamReports", account.optBoolean("canShowTeamReports"))
                        .put("canSendInvitations", account.optBoolean("canSendInvitations")));
            }
        return Reply.status(401, "INVALID_CREDENTIALS");
    }

    private JSONObject personWithFeiId(int feiId) {
        for (JSONObject person : persons.values())
            if (person.optInt("feiId") == feiId)
                return person;
        return null;
    }

    private static JSONObject personJson(JSONObject person, Object email) throws JSONException {
        JSONObject o = new JSONObject();
        for (String key : new String[]{"personUid", "feiId", "firstName", "familyName", "countryCodeNOC", "email"})
            o.put(key, person.opt(key));
        return o.has("email") ? o : o.put("email", email);
    }

    /** By name or feiId, myself left out. */
    private JSONArray search(int uid, String q) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject person : persons.values()) {
            String first = person.optString("firstName"), family = person.optString("familyName");
            if (person.getInt("personUid") != uid && (first + " " + family + " " + first + " " + person.optString("feiId"))
                    .toLowerCase().contains(q))
                out.put(personJson(person, null));
        }
        return out;
    }

    // Entries and invitations

    /** One person's entries (personUid 0: of the events given, with their athlete, statuses 4..128 and 512); acceptedOnly keeps accepted horses. */
    private JSONArray entries(int personUid, List<Integer> eventUids, boolean acceptedOnly) throws JSONException {
        JSONArray out = new JSONArray(), all = data.getJSONArray("entries");
        for (int i = 0; i < all.length(); i++) {
            JSONArray entry = all.getJSONArray(i), list = entry.getJSONArray(2), horses = new JSONArray();
            if (personUid != 0 ? entry.getInt(0) != personUid : !eventUids.contains(entry.getInt(1)))
                continue;
            for (int h = 0; h < list.length(); h++) {
                int horseUid = list.getJSONArray(h).getInt(0), status = list.getJSONArray(h).getInt(1);
                if ((!acceptedOnly || status == 8) && (personUid != 0 || (status & 0x2FC) != 0))
                    horses.put(new JSONObject().put("status", status).put("horses", new JSONArray().put(horseUid == 0
                            ? new JSONObject().put("isSlot", true) : PublicData.horseRef(publicData.horse(horseUid)))));
            }
            JSONObject event = publicData.event(entry.getInt(1));
            if (horses.length() > 0)
                out.put(new JSONObject().put("show", PublicData.showJson(publicData.parentOf(event))).put("event", PublicData.eventJson(event))
                        .put("athlete", personUid != 0 ? null : PublicData.athleteJson(publicData.athlete(entry.getInt(0)))).put("horses", horses));
        }
        return out;
    }

    /** Received invitations (side "to": each with the entries it lets me see; fromFeiId != 0 keeps that person's) or sent ones (side "from"). */
    private JSONArray invitations(int uid, String side, int fromFeiId) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject invitation : invitations) {
            if (invitation.getInt(side) != uid)
                continue;
            JSONObject o = new JSONObject(invitation, new String[]{"roleInvitationUid", "connectionTypeCode", "roleTypeCode"});
            if (side.equals("from")) {
                out.put(o.put("person", personJson(persons.get(invitation.getInt("to")), invitation.opt("email"))));
            } else {
                JSONObject from = persons.get(invitation.getInt("from"));
                if (fromFeiId == 0 || from.optInt("feiId") == fromFeiId)
                    out.put(o.put("person", personJson(from, null)).put("entries",
                            entries(invitation.getInt("from"), null, !invitation.getString("roleTypeCode").equals("V_ALL_ENTRIES"))));
            }
        }
        return out;
    }

    /** An invitation I sent. */
    private JSONObject invitation(int roleInvitationUid, int uid) throws JSONException {
        for (JSONObject invitation : invitations)
            if (invitation.getInt("roleInvitationUid") == roleInvitationUid && invitation.getInt("from") == uid)
                return invitation;
        return null;
    }

    // Official

    private List<JSONArray> assignmentList(JSONObject me) throws JSONException {
        List<JSONArray> list = new ArrayList<>();
        JSONArray all = me.optJSONArray("assignments");
        for (int i = 0; all != null && i < all.length(); i++)
            list.add(all.getJSONArray(i));
        return list;
    }

    /** Assignments not ended yet (year 0) or ended and started in that year. */
    private JSONArray assignments(JSONObject me, int year) throws JSONException {
        JSONArray out = new JSONArray();
        String today = LocalDate.now().toString();
        for (JSONArray a : assignmentList(me)) {
            JSONObject event = publicData.event(a.getInt(0)), show = publicData.parentOf(event);
            boolean upcoming = event.optString("endDate", show.getString("endDate")).compareTo(today) >= 0;
            if (year == 0 ? upcoming : !upcoming && event.optString("startDate", show.getString("startDate")).startsWith(year + "-"))
                out.put(new JSONObject().put("role", a.getString(1)).put("assignmentGroup", a.getInt(2))
                        .put("show", PublicData.showJson(show)).put("event", PublicData.eventWithCompetitions(event)));
        }
        return out;
    }

    // Entry viewer

    /** Events open for entries by the ISO week (year * 100 + week) in which their show starts. */
    private TreeMap<Integer, List<JSONObject>> weeks() throws JSONException {
        TreeMap<Integer, List<JSONObject>> weeks = new TreeMap<>();
        for (int i = publicData.showsByDate.size() - 1; i >= 0; i--) {
            JSONObject show = publicData.showsByDate.get(i);
            LocalDate start = LocalDate.parse(show.getString("startDate"));
            JSONArray events = show.getJSONArray("events");
            int key = start.get(IsoFields.WEEK_BASED_YEAR) * 100 + start.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
            for (int e = 0; e < events.length(); e++)
                if (events.getJSONObject(e).optBoolean("openForEntries")) {
                    if (!weeks.containsKey(key))
                        weeks.put(key, new ArrayList<JSONObject>());
                    weeks.get(key).add(events.getJSONObject(e));
                }
        }
        return weeks;
    }

    private static LocalDate monday(int year, int week) {
        return LocalDate.of(year, 1, 4).with(IsoFields.WEEK_OF_WEEK_BASED_YEAR, week).with(DayOfWeek.MONDAY);
    }

    /** Access: my groups that concern the event, or true for a viewer who is no athlete, OC member or official. */
    private Object access(JSONObject me, JSONObject event) throws JSONException {
        int groups = me.getInt("groups");
        JSONArray codes = new JSONArray();
        JSONArray registrations = me.getJSONObject("person").optJSONArray("registrations");
        if ((groups & ATHLETE) != 0 && registrations != null && PublicData.has(registrations, event.optString("disciplineCode")))
            codes.put("ATHLETE");
        for (JSONArray a : assignmentList(me))
            if (a.getInt(0) == event.getInt("eventUid"))
                codes.put(a.getInt(2) == OC_MEMBER ? "OC_MEMBER" : "OFFICIAL");
        return codes.length() > 0 ? codes : (groups & (ATHLETE | OC_MEMBER | OFFICIAL)) == 0;
    }

    private Object entryViewer(String what, Map<String, String> query, JSONObject me) throws JSONException {
        JSONArray out = new JSONArray();
        if (what.equals("weeks")) {
            for (Map.Entry<Integer, List<JSONObject>> week : weeks().entrySet()) {
                JSONArray events = new JSONArray();
                for (JSONObject event : week.getValue()) {
                    JSONObject show = publicData.parentOf(event);
                    events.put(PublicData.eventJson(event).put("venue", show.get("venue")).put("hostNFCodeNOC", show.get("NF"))
                            .put("access", access(me, event)));
                }
                LocalDate monday = monday(week.getKey() / 100, week.getKey() % 100);
                out.put(new JSONObject().put("year", week.getKey() / 100).put("week", week.getKey() % 100)
                        .put("startDate", monday.toString()).put("endDate", monday.plusDays(6).toString()).put("events", events));
            }
            return out;
        }
        int year = Integer.parseInt(query.get("year")), week = Integer.parseInt(query.get("week"));
        JSONArray rankings = data.getJSONArray("rankings");
        if (what.equals("rankings")) {
            // The two latest rankings published before the week, the latest by default.
            for (int i = rankings.length() - 1; i >= 0 && out.length() < 2; i--) {
                JSONObject ranking = rankings.getJSONObject(i);
                if (ranking.getString("date").compareTo(monday(year, week).toString()) < 0)
                    out.put(new JSONObject(ranking, new String[]{"rankingUid", "number", "date"})
                            .put("options", new JSONObject().put("isDefault", out.length() == 0)));
            }
            return out;
        }
        if (!what.equals("entries"))
            return null;
        JSONObject ranking = null;
        for (int i = 0; i < rankings.length(); i++)
            if (rankings.getJSONObject(i).getInt("rankingUid") == Integer.parseInt(query.get("rankingUid")))
                ranking = rankings.getJSONObject(i);
        if (ranking == null)
            return null;
        List<JSONObject> events = weeks().getOrDefault(year * 100 + week, new ArrayList<JSONObject>());
        JSONArray athletes = ranking.getJSONArray("athletes");
        String[][] status = new String[athletes.length()][events.size()];
        boolean[] nowhere = new boolean[athletes.length()];
        for (int r = 0; r < athletes.length(); r++) {
            nowhere[r] = true;
            for (int e = 0; e < events.size(); e++) {
                status[r][e] = evStatus(athletes.getInt(r), events.get(e).getInt("eventUid"));
                nowhere[r] &= status[r][e] == null;
            }
        }
        for (int r = 0; r < athletes.length(); r++) {
            JSONArray positions = new JSONArray();
            String first = null;
            int entered = 0;
            for (int e = 0; e < events.size(); e++) {
                // Ahead of me: those accepted or definite in this event, and those entered nowhere yet who still may.
                int ahead = 0, potential = 0;
                for (int above = 0; above < r; above++) {
                    if ("A-ACCEP".equals(status[above][e]) || "A-DEFIN".equals(status[above][e]))
                        ahead++;
                    if (nowhere[above])
                        potential++;
                }
                positions.put(new JSONObject().put("eventUid", events.get(e).getInt("eventUid")).put("entries", ahead)
                        .put("potentialEntries", potential)
                        .put("entry", status[r][e] == null ? JSONObject.NULL : new JSONObject().put("entryStatus", status[r][e])));
                if (status[r][e] != null && entered++ == 0)
                    first = status[r][e];
            }
            JSONObject athlete = persons.get(athletes.getInt(r));
            out.put(new JSONObject().put("rankPosition", r + 1).put("entryStatus", first == null ? JSONObject.NULL : first)
                    .put("isEnteredMultipleEvents", entered > 1).put("positions", positions)
                    .put("athlete", new JSONObject(athlete, new String[]{"personUid", "feiId", "firstName", "familyName"})
                            .put("countryCodeNoc", athlete.get("countryCodeNOC"))));
        }
        return out;
    }

    /** The entry-viewer code of an athlete's best status in an event, null when not entered. */
    private String evStatus(int personUid, int eventUid) throws JSONException {
        JSONArray all = data.getJSONArray("entries");
        for (int i = 0; i < all.length(); i++) {
            JSONArray entry = all.getJSONArray(i), horses = entry.getJSONArray(2);
            if (entry.getInt(0) == personUid && entry.getInt(1) == eventUid)
                for (int s = 0; s < EV_STATUSES.length; s++)
                    for (int h = 0; h < horses.length(); h++)
                        if (horses.getJSONArray(h).getInt(1) == EV_STATUSES[s])
                            return EV_CODES[s];
        }
        return null;
    }
}
