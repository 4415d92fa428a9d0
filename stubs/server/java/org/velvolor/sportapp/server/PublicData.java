// Stand-in for the remote API that can't be had: the public data of the test server (public.json, with the bulk
// of the shows generated from its "generate" seed) and the JSON shapes the app parses, built from it.
package org.velvolor.sportapp.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class PublicData {
    public final JSONObject json;
    private final Map<Integer, JSONObject> athletes = new HashMap<>(), horses = new HashMap<>(), shows = new HashMap<>(),
            events = new HashMap<>(), competitions = new HashMap<>();
    private final Map<JSONObject, JSONObject> parents = new IdentityHashMap<>();
    /** Every show, most recent first. */
    public final List<JSONObject> showsByDate = new ArrayList<>();

    public PublicData(JSONObject json) throws JSONException {
        this.json = json;
        index(json.getJSONArray("athletes"), "personUid", athletes, null);
        index(json.getJSONArray("horses"), "horseUid", horses, null);
        if (json.has("generate"))
            generate((JSONObject) json.remove("generate"));
        JSONArray all = json.getJSONArray("shows");
        index(all, "showUid", shows, null);
        for (JSONObject show : shows.values()) {
            index(show.getJSONArray("events"), "eventUid", events, show);
            showsByDate.add(show);
        }
        for (JSONObject event : events.values())
            index(event.getJSONArray("competitions"), "competitionUid", competitions, event);
        Collections.sort(showsByDate, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                int c = b.optString("startDate").compareTo(a.optString("startDate"));
                return c != 0 ? c : b.optInt("showUid") - a.optInt("showUid");
            }
        });
    }

    private void index(JSONArray list, String key, Map<Integer, JSONObject> map, JSONObject parent) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            map.put(o.getInt(key), o);
            if (parent != null)
                parents.put(o, parent);
        }
    }

    /** Adds the shows of each of the seed's runs. */
    private void generate(JSONObject g) throws JSONException {
        JSONArray runs = g.getJSONArray("runs");
        for (int r = 0; r < runs.length(); r++)
            generate(g, runs.getJSONObject(r));
    }

    /** Adds the run's "count" shows, one every "everyDays" days from "firstDate", cycling through the seed venues. */
    private void generate(JSONObject g, JSONObject run) throws JSONException {
        JSONArray venues = g.getJSONArray("venues"), shows = json.getJSONArray("shows");
        JSONObject classes = g.getJSONObject("classes");
        LocalDate first = LocalDate.parse(run.getString("firstDate"));
        for (int i = 0; i < run.getInt("count"); i++) {
            JSONArray venue = venues.getJSONArray(i % venues.length());
            String discipline = venue.getString(2);
            int showUid = run.getInt("firstShowUid") + i, eventUid = showUid * 10 + 1;
            LocalDate start = first.plusDays((long) i * run.getInt("everyDays"));
            String code = String.format("%d_%s_%04d", start.getYear(), venue.getString(1), showUid);
            JSONArray kinds = classes.getJSONArray(discipline), competitions = new JSONArray();
            for (int c = 0; c < kinds.length(); c++) {
                JSONArray kind = kinds.getJSONArray(c);
                boolean withResults = c == 0 ? i % 10 != 9 : i % 3 == 0;
                competitions.put(new JSONObject().put("competitionUid", eventUid * 10 + c + 1)
                        .put("organizerCode", String.valueOf(c + 1)).put("ruleCode", kind.getString(1))
                        .put("startDate", start.plusDays(kinds.length() - c).toString()).put("name", kind.getString(0))
                        .put("code", code + "_01_0" + (c + 1)).put("isIndividual", true).put("obstacleHeight", kind.opt(2))
                        .put("results", withResults ? results(discipline, i + c) : new JSONArray()));
            }
            JSONObject event = new JSONObject().put("eventUid", eventUid).put("code", code + "_01")
                    .put("typeCode", venue.getString(3)).put("categoryLabel", "Senior").put("disciplineCode", discipline)
                    .put("competitions", competitions);
            shows.put(new JSONObject().put("showUid", showUid).put("code", code)
                    .put("venue", new JSONObject().put("name", venue.getString(0))).put("NF", venue.getString(1))
                    .put("startDate", start.toString()).put("endDate", start.plusDays(3).toString())
                    .put("events", new JSONArray().put(event)));
        }
    }

    /** Every athlete/horse pair registered in the discipline, in an order turned by seed; some last one eliminated. */
    private JSONArray results(String discipline, int seed) throws JSONException {
        List<int[]> pairs = new ArrayList<>();
        JSONArray list = json.getJSONArray("athletes");
        for (int i = 0; i < list.length(); i++) {
            JSONObject athlete = list.getJSONObject(i);
            JSONArray own = athlete.getJSONArray("horses");
            for (int h = 0; h < own.length(); h++)
                if (has(athlete.getJSONArray("registrations"), discipline)
                        && has(horses.get(own.getInt(h)).getJSONArray("registrations"), discipline))
                    pairs.add(new int[]{athlete.getInt("personUid"), own.getInt(h)});
        }
        Collections.rotate(pairs, seed);
        JSONArray results = new JSONArray();
        for (int r = 0; r < pairs.size(); r++) {
            JSONObject result = new JSONObject().put("rank", r + 1)
                    .put("athletes", new JSONArray().put(pairs.get(r)[0])).put("horses", new JSONArray().put(pairs.get(r)[1]));
            if (r > 0 && r == pairs.size() - 1 && seed % 4 == 0)
                result.put("rank", 0).put("status", "EL");
            results.put(result);
        }
        return results;
    }

    static boolean has(JSONArray list, Object value) throws JSONException {
        for (int i = 0; i < list.length(); i++)
            if (list.get(i).equals(value))
                return true;
        return false;
    }

    public JSONObject athlete(int personUid) { return athletes.get(personUid); }
    public JSONObject horse(int horseUid) { return horses.get(horseUid); }
    public JSONObject event(int eventUid) { return events.get(eventUid); }
    public JSONObject competition(int competitionUid) { return competitions.get(competitionUid); }
    /** The show holding an event, or the event holding a competition. */
    public JSONObject parentOf(JSONObject eventOrCompetition) { return parents.get(eventOrCompetition); }

    private static JSONObject copy(JSONObject source, String skipped) throws JSONException {
        JSONObject o = new JSONObject();
        for (java.util.Iterator<String> it = source.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!key.equals(skipped))
                o.put(key, source.get(key));
        }
        return o;
    }

    private static JSONObject pick(JSONObject source, String... keys) throws JSONException {
        JSONObject o = new JSONObject();
        for (String key : keys)
            if (source.has(key))
                o.put(key, source.get(key));
        return o;
    }

    public static JSONObject showJson(JSONObject show) throws JSONException { return copy(show, "events"); }
    public static JSONObject eventJson(JSONObject event) throws JSONException { return copy(event, "competitions"); }

    /** hasValidResults when the competition has results. */
    public static JSONObject competitionJson(JSONObject competition) throws JSONException {
        JSONArray results = competition.optJSONArray("results");
        return copy(competition, "results").put("hasValidResults", results != null && results.length() > 0);
    }

    /** eventJson + "competitions":[competitionJson] */
    public static JSONObject eventWithCompetitions(JSONObject event) throws JSONException {
        JSONArray list = event.getJSONArray("competitions"), out = new JSONArray();
        for (int i = 0; i < list.length(); i++)
            out.put(competitionJson(list.getJSONObject(i)));
        return eventJson(event).put("competitions", out);
    }

    /** showJson + "events":[eventWithCompetitions] */
    public static JSONObject fullShowJson(JSONObject show) throws JSONException {
        JSONArray list = show.getJSONArray("events"), out = new JSONArray();
        for (int i = 0; i < list.length(); i++)
            out.put(eventWithCompetitions(list.getJSONObject(i)));
        return showJson(show).put("events", out);
    }

    public static JSONObject athleteJson(JSONObject athlete) throws JSONException {
        return pick(athlete, "personUid", "feiId", "firstName", "familyName", "countryCodeNOC", "genderCode",
                "profilePhoto", "bioUrl", "registrations");
    }

    /** A horse with its countryCodeNOC and profilePhoto, as horse lists show it. */
    public static JSONObject horseRef(JSONObject horse) throws JSONException {
        return pick(horse, "horseUid", "feiId", "completeName", "countryCodeNOC", "profilePhoto");
    }

    /**
     * Latest results of an athlete (personUid > 0; each result names its "horse") or of a horse (each result names its
     * "athlete"): shows (showJson), most recent first, each with its "results". year 0: any; maxShows 0: all.
     */
    public JSONArray results(int personUid, int horseUid, int year, int maxShows) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject show : showsByDate) {
            if (year != 0 && !show.getString("startDate").startsWith(year + "-"))
                continue;
            JSONArray results = new JSONArray(), events = show.getJSONArray("events");
            for (int e = 0; e < events.length(); e++) {
                JSONArray competitions = events.getJSONObject(e).getJSONArray("competitions");
                for (int c = 0; c < competitions.length(); c++) {
                    JSONObject competition = competitions.getJSONObject(c);
                    JSONArray list = competition.optJSONArray("results");
                    for (int r = 0; list != null && r < list.length(); r++) {
                        JSONObject result = list.getJSONObject(r);
                        JSONArray riders = result.getJSONArray("athletes"), mounts = result.getJSONArray("horses");
                        int i = indexOf(personUid > 0 ? riders : mounts, personUid > 0 ? personUid : horseUid);
                        if (i < 0)
                            continue;
                        JSONObject o = new JSONObject()
                                .put("rankPosition", result.getInt("rank") == 0 ? JSONObject.NULL : result.getInt("rank"))
                                .put("positionStatusUid", result.optString("status", ""))
                                .put("event", eventJson(events.getJSONObject(e)))
                                .put("competition", competitionJson(competition))
                                .put("obstacleHeight", competition.opt("obstacleHeight"));
                        if (personUid > 0)
                            o.put("horse", horseRef(horse(mounts.getInt(Math.min(i, mounts.length() - 1)))));
                        else
                            o.put("athlete", athleteJson(athlete(riders.getInt(Math.min(i, riders.length() - 1)))));
                        results.put(o);
                    }
                }
            }
            if (results.length() > 0) {
                out.put(showJson(show).put("results", results));
                if (out.length() == maxShows)
                    break;
            }
        }
        return out;
    }

    private static int indexOf(JSONArray list, int value) throws JSONException {
        for (int i = 0; i < list.length(); i++)
            if (list.getInt(i) == value)
                return i;
        return -1;
    }
}
