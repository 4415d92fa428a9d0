package org.velvolor.sportapp.classes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.TypedValue;
import android.widget.ImageView;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.velvolor.sportapp.AthleteProfileActivity;
import org.velvolor.sportapp.BuildConfig;
import org.velvolor.sportapp.HorseProfileActivity;
import org.velvolor.sportapp.R;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Application-wide state (countries, calendar, news, rankings, histories, hand-offs between
 * screens) and the helpers shared by every screen. Downloads go through HttpRequest.
 */
public class SportApp {

    public interface LoadCalendarListener {
        void onFinish(ArrayList<Show> shows, boolean success);
    }

    public interface ProgressListener {
        void onProgress(float progress);
    }

    public interface DownloadResultsListener {
        void onSuccess(ArrayList<Show> results);
        void onFailed();
    }

    public interface DownloadResultsCompetitionListener {
        void onSuccess(ArrayList<Result> results);
        void onFailed();
    }

    public interface SearchListener {
        void onFinish(boolean success, ArrayList<?> list);
    }

    public interface DownloadFileListener {
        void onSuccess();
        void onFailed();
    }

    // Disciplines in display order (side bar order), with their API codes and resources.
    private static final int[] DISCIPLINES = {
            FEIDiscipline.FEIDisciplineJumping, FEIDiscipline.FEIDisciplineDressage, FEIDiscipline.FEIDisciplineEventing,
            FEIDiscipline.FEIDisciplineDriving, FEIDiscipline.FEIDisciplineEndurance, FEIDiscipline.FEIDisciplineVaulting,
            FEIDiscipline.FEIDisciplineReining, FEIDiscipline.FEIDisciplineParaDressage, FEIDiscipline.FEIDisciplineParaDriving};
    private static final String[] DISCIPLINE_CODES = {
            "JUMPING", "DRESSAGE", "EVENTING", "DRIVING", "ENDURANCE", "VAULTING", "REINING", "PARA_DRESSAGE", "PARA_DRIVING"};
    private static final int[] DISCIPLINE_STRINGS = {
            R.string.discipline_jumping, R.string.discipline_dressage, R.string.discipline_eventing,
            R.string.discipline_driving, R.string.discipline_endurance, R.string.discipline_vaulting,
            R.string.discipline_reining, R.string.discipline_para_dressage, R.string.discipline_para_driving};
    private static final int[] DISCIPLINE_COLORS = {
            R.color.discipline_jumping, R.color.discipline_dressage, R.color.discipline_eventing,
            R.color.discipline_driving, R.color.discipline_endurance, R.color.discipline_vaulting,
            R.color.discipline_reining, R.color.discipline_para_dressage, R.color.discipline_para_driving};
    private static final int[] DISCIPLINE_DRAWABLES = {
            R.drawable.ic_discipline_jumping, R.drawable.ic_discipline_dressage, R.drawable.ic_discipline_eventing,
            R.drawable.ic_discipline_driving, R.drawable.ic_discipline_endurance, R.drawable.ic_discipline_vaulting,
            R.drawable.ic_discipline_reining, R.drawable.ic_discipline_para_dressage, R.drawable.ic_discipline_para_driving};

    private static final String PREFERENCES = "SportApp";
    private static final String PREF_FILTER_DISCIPLINES = "filterDisciplines";
    private static final String PREF_ATHLETES_HISTORY = "consultedAthletes";
    private static final String PREF_HORSES_HISTORY = "consultedHorses";
    private static final int HISTORY_SIZE = 10;

    private static SportApp ourInstance;

    // Profile memory cache read and written by Athlete, keyed by personUid.
    public HashMap<Integer, HashMap<String, Object>> athleteProfile = new HashMap<>();

    // Hand-offs: set by a screen just before it starts the screen that reads them.
    public Athlete profileAthlete;
    public Horse profileHorse;
    public Show officialShowEntries;
    public Event officialShowEntriesSelectedEvent;
    public ArrayList<Event> officialShowEvents;
    public Event resultsSelectedEvent;
    public AccessEntries consultAccessEntries;
    public JSONObject evWeek;
    public ArrayList<JSONObject> evCheckedEvents;
    public boolean evIsDisplayAllAth;

    private ArrayList<Country> countries = new ArrayList<>();
    private ArrayList<Show> calendar = new ArrayList<>();
    private ArrayList<News> feiNews = new ArrayList<>();
    private ArrayList<Ranking> rankings = new ArrayList<>();
    private ArrayList<Athlete> topAthleteSearches;
    private ArrayList<Horse> topHorseSearches;
    private ArrayList<Athlete> consultedAthletes = new ArrayList<>();
    private ArrayList<Horse> consultedHorses = new ArrayList<>();
    private int filterDisciplines;

    public static SportApp getInstance() {
        if (ourInstance == null) {
            ourInstance = new SportApp();
        }
        return ourInstance;
    }

    private SportApp() {
        SharedPreferences preferences = preferences();
        filterDisciplines = preferences.getInt(PREF_FILTER_DISCIPLINES, FEIDiscipline.FEIDisciplineAll);
        try {
            JSONArray athletes = new JSONArray(preferences.getString(PREF_ATHLETES_HISTORY, "[]"));
            for (int i = 0; i < athletes.length(); i++) {
                consultedAthletes.add(Athlete.fromJSONObject(athletes.getJSONObject(i)));
            }
            JSONArray horses = new JSONArray(preferences.getString(PREF_HORSES_HISTORY, "[]"));
            for (int i = 0; i < horses.length(); i++) {
                consultedHorses.add(Horse.fromJSONObject(horses.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static SharedPreferences preferences() {
        return SportAppApplication.getAppContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Collects a JSON array answer parsed item by item on the worker thread; onFinish gets the
     * list on the main thread, or null when the request or the parsing failed.
     */
    private abstract static class ListResponse<T> implements HttpRequest.HttpResponse {
        private final ProgressListener progressListener;
        ArrayList<T> list;

        ListResponse(ProgressListener progressListener) {
            this.progressListener = progressListener;
        }

        abstract T parse(JSONObject json) throws JSONException;

        abstract void onFinish(ArrayList<T> list);

        @Override
        public void onSuccessBgThread(String url, Object response) {
            try {
                JSONArray array = (JSONArray) response;
                ArrayList<T> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    items.add(parse(array.getJSONObject(i)));
                    if (progressListener != null) {
                        progressListener.onProgress((i + 1f) / array.length());
                    }
                }
                list = items;
            } catch (JSONException | ClassCastException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onSuccess(String url, Object response) {
            onFinish(list);
        }

        @Override
        public void onFailed(String url, Object response) {
            onFinish(null);
        }
    }

    // COUNTRIES

    /**
     * Loads the last downloaded list from the app's files at once, then refreshes it from the
     * server and keeps the new copy.
     */
    public void downloadCountriesList() {
        final File file = new File(SportAppApplication.getAppContext().getFilesDir(), BuildConfig.COUNTRIES_LIST_FILE);
        if (file.exists()) {
            try {
                JSONArray array = new JSONArray(FileUtils.readFileToString(file, "UTF-8"));
                ArrayList<Country> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    list.add(parseCountry(array.getJSONObject(i)));
                }
                countries = list;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }

        new HttpRequest(BuildConfig.API_URL + BuildConfig.COUNTRIES_LIST_FILE, true, false).execute(new ListResponse<Country>(null) {
            @Override
            Country parse(JSONObject json) throws JSONException {
                return parseCountry(json);
            }

            @Override
            public void onSuccessBgThread(String url, Object response) {
                super.onSuccessBgThread(url, response);
                try {
                    if (list != null) {
                        FileUtils.writeStringToFile(file, response.toString(), "UTF-8");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            void onFinish(ArrayList<Country> list) {
                if (list != null) {
                    countries = list;
                }
            }
        });
    }

    // Keeps the instance already handed out when the country is unchanged, so lists that hold it
    // still find it with indexOf/contains.
    private Country parseCountry(JSONObject json) throws JSONException {
        Country country = Country.fromJSONObject(json);
        Country known = getCountry(country.getNocCode());
        return known != null && known.getName().equals(country.getName()) ? known : country;
    }

    public ArrayList<Country> getCountries() {
        return countries;
    }

    public Country getCountry(String noc) {
        return getCountry(noc, false);
    }

    public Country getCountry(String noc, boolean ignoreCase) {
        if (noc == null) {
            return null;
        }
        for (Country country : countries) {
            if (ignoreCase ? country.getNocCode().equalsIgnoreCase(noc) : country.getNocCode().equals(noc)) {
                return country;
            }
        }
        return null;
    }

    public boolean isNocCode(String text) {
        return getCountry(text, true) != null;
    }

    public static ArrayList<String> CountriesToStringArrayList(ArrayList<Country> countries) {
        ArrayList<String> names = new ArrayList<>();
        for (Country country : countries) {
            names.add(country.getName());
        }
        return names;
    }

    public void setFlagImageIntoImageView(String noc, final ImageView imageView) {
        imageView.setImageDrawable(null);
        final String url = noc == null ? null : BuildConfig.API_URL + "flags/" + noc.toUpperCase(Locale.US) + ".png";
        // A recycled row may ask for another flag before this one arrives: only the last asked
        // flag is shown.
        imageView.setTag(url);
        if (url == null) {
            return;
        }
        ImageCache.getInstance().loadImage(url, new ImageCache.ImageCacheListener() {
            @Override
            public void onSuccess(String loadedUrl, Bitmap bitmap) {
                if (bitmap != null && url.equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            }

            @Override
            public void onFailed(String loadedUrl) {
            }
        });
    }

    // HOME

    public void downloadNews(final HttpRequest.RequestResponse requestResponse) {
        new HttpRequest(BuildConfig.URL_RSS_FEI_NEWS, true, false).execute(new HttpRequest.HttpResponse() {
            private ArrayList<News> news;

            @Override
            public void onSuccessBgThread(String url, Object response) {
                try {
                    news = response instanceof String ? News.parseRss((String) response) : null;
                } catch (XmlPullParserException | IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(String url, Object response) {
                if (news != null) {
                    feiNews = news;
                }
                requestResponse.onFinish(news != null);
            }

            @Override
            public void onFailed(String url, Object response) {
                requestResponse.onFinish(false);
            }
        });
    }

    public ArrayList<News> getFeiNews() {
        return feiNews;
    }

    public void downloadRankings(final HttpRequest.RequestResponse requestResponse) {
        new HttpRequest(BuildConfig.API_URL + "rankings", true, false).execute(new ListResponse<Ranking>(null) {
            @Override
            Ranking parse(JSONObject json) throws JSONException {
                return Ranking.fromJSONObject(json);
            }

            @Override
            void onFinish(ArrayList<Ranking> list) {
                if (list != null) {
                    rankings = list;
                }
                requestResponse.onFinish(list != null);
            }
        });
    }

    public ArrayList<Ranking> getRankings() {
        return rankings;
    }

    // EVENTS

    /**
     * Downloads the calendar and saves it in EntriesDatabase. Offline, the calendar is the one
     * held in memory or, if none, the last saved one.
     */
    public void downloadCalendar(Context context, final LoadCalendarListener listener, final ProgressListener progressListener) {
        new HttpRequest(BuildConfig.API_URL + "calendar", true, false).execute(new ListResponse<Show>(progressListener) {
            @Override
            Show parse(JSONObject json) throws JSONException {
                return parseShow(json);
            }

            @Override
            void onFinish(ArrayList<Show> shows) {
                if (shows != null) {
                    calendar = shows;
                    EntriesDatabase.getInstance().saveCalendar(shows);
                    listener.onFinish(shows, true);
                } else if (!calendar.isEmpty()) {
                    listener.onFinish(calendar, false);
                } else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            calendar = EntriesDatabase.getInstance().getCalendar(progressListener);
                            listener.onFinish(calendar, false);
                        }
                    }).start();
                }
            }
        });
    }

    public ArrayList<Show> getCalendar() {
        return calendar;
    }

    public int getFilterDisciplines() {
        return filterDisciplines;
    }

    public void setFilterDisciplines(int filterDisciplines) {
        this.filterDisciplines = filterDisciplines;
        preferences().edit().putInt(PREF_FILTER_DISCIPLINES, filterDisciplines).apply();
    }

    /**
     * A show with its events and their competitions; the show's discipline is every discipline of
     * its events.
     */
    private static Show parseShow(JSONObject json) throws JSONException {
        Show show = Show.fromJSONObject(json);
        JSONArray events = json.optJSONArray("events");
        int discipline = 0;
        for (int i = 0; events != null && i < events.length(); i++) {
            discipline |= parseEvent(events.getJSONObject(i), show).getDiscipline();
        }
        show.setDiscipline(discipline);
        return show;
    }

    /**
     * An event with its competitions, added to its show.
     */
    static Event parseEvent(JSONObject json, Show show) throws JSONException {
        Event event = Event.fromJSONObject(json, show);
        JSONArray jsonCompetitions = json.optJSONArray("competitions");
        ArrayList<Competition> competitions = new ArrayList<>();
        for (int j = 0; jsonCompetitions != null && j < jsonCompetitions.length(); j++) {
            competitions.add(Competition.fromJSONObject(jsonCompetitions.getJSONObject(j), event));
        }
        event.addCompetitions(competitions);
        show.addEvent(event);
        return event;
    }

    // RESULTS

    public void downloadResultsShows(int year, int limit, int offset, String search, String noc, int disciplines, final DownloadResultsListener listener) {
        Uri.Builder builder = Uri.parse(BuildConfig.API_URL + "results/shows").buildUpon()
                .appendQueryParameter("year", String.valueOf(year))
                .appendQueryParameter("limit", String.valueOf(limit))
                .appendQueryParameter("offset", String.valueOf(offset))
                .appendQueryParameter("disciplines", String.valueOf(disciplines));
        if (search != null) {
            builder.appendQueryParameter("search", search);
        }
        if (noc != null) {
            builder.appendQueryParameter("noc", noc);
        }
        new HttpRequest(builder.build().toString(), true, false).execute(new ListResponse<Show>(null) {
            @Override
            Show parse(JSONObject json) throws JSONException {
                return parseShow(json);
            }

            @Override
            void onFinish(ArrayList<Show> shows) {
                if (shows != null) {
                    listener.onSuccess(shows);
                } else {
                    listener.onFailed();
                }
            }
        });
    }

    public void downloadResultsCompetition(final Competition competition, final DownloadResultsCompetitionListener listener) {
        String url = BuildConfig.API_URL + "results/competition/" + competition.getCompetitionUid();
        new HttpRequest(url, true, false).execute(new ListResponse<Result>(null) {
            @Override
            Result parse(JSONObject json) throws JSONException {
                ArrayList<Athlete> athletes = new ArrayList<>();
                JSONArray jsonAthletes = json.getJSONArray("athletes");
                for (int i = 0; i < jsonAthletes.length(); i++) {
                    athletes.add(Athlete.fromJSONObject(jsonAthletes.getJSONObject(i)));
                }
                ArrayList<Horse> horses = new ArrayList<>();
                JSONArray jsonHorses = json.getJSONArray("horses");
                for (int i = 0; i < jsonHorses.length(); i++) {
                    horses.add(Horse.fromJSONObject(jsonHorses.getJSONObject(i)));
                }
                return Result.newResult(athletes, horses, competition, MyJSONObject.optString(json, "nocCode", null),
                        json.isNull("rankPosition") ? 0 : json.getInt("rankPosition"),
                        MyJSONObject.optString(json, "positionStatusUid", null));
            }

            @Override
            void onFinish(ArrayList<Result> results) {
                if (results != null) {
                    listener.onSuccess(results);
                } else {
                    listener.onFailed();
                }
            }
        });
    }

    // ATHLETES AND HORSES

    public void downloadTopAthleteSearches(final HttpRequest.RequestResponse requestResponse) {
        new HttpRequest(BuildConfig.API_URL + "athlete/top", true, false).execute(new ListResponse<Athlete>(null) {
            @Override
            Athlete parse(JSONObject json) throws JSONException {
                return Athlete.fromJSONObject(json);
            }

            @Override
            void onFinish(ArrayList<Athlete> list) {
                if (list != null) {
                    topAthleteSearches = list;
                }
                requestResponse.onFinish(list != null);
            }
        });
    }

    public ArrayList<Athlete> getTopAthleteSearches() {
        return topAthleteSearches;
    }

    public void downloadTopHorseSearches(final HttpRequest.RequestResponse requestResponse) {
        new HttpRequest(BuildConfig.API_URL + "horse/top", true, false).execute(new ListResponse<Horse>(null) {
            @Override
            Horse parse(JSONObject json) throws JSONException {
                return Horse.fromJSONObject(json);
            }

            @Override
            void onFinish(ArrayList<Horse> list) {
                if (list != null) {
                    topHorseSearches = list;
                }
                requestResponse.onFinish(list != null);
            }
        });
    }

    public ArrayList<Horse> getTopHorseSearches() {
        return topHorseSearches;
    }

    public void searchAthlete(String text, final SearchListener listener) {
        search("athlete/search", text, listener, new ListResponse<Athlete>(null) {
            @Override
            Athlete parse(JSONObject json) throws JSONException {
                return Athlete.fromJSONObject(json);
            }

            @Override
            void onFinish(ArrayList<Athlete> list) {
                listener.onFinish(list != null, list);
            }
        });
    }

    public void searchHorse(String text, final SearchListener listener) {
        search("horse/search", text, listener, new ListResponse<Horse>(null) {
            @Override
            Horse parse(JSONObject json) throws JSONException {
                return Horse.fromJSONObject(json);
            }

            @Override
            void onFinish(ArrayList<Horse> list) {
                listener.onFinish(list != null, list);
            }
        });
    }

    private static void search(String path, String text, SearchListener listener, HttpRequest.HttpResponse response) {
        HttpRequest request = new HttpRequest(BuildConfig.API_URL + path, true, false);
        try {
            request.setJSONBody(new JSONObject().put("q", text));
        } catch (JSONException e) {
            listener.onFinish(false, null);
            return;
        }
        request.execute(response);
    }

    public void consultsAthlete(Athlete athlete) {
        for (int i = consultedAthletes.size() - 1; i >= 0; i--) {
            if (consultedAthletes.get(i).getPersonUid() == athlete.getPersonUid()) {
                consultedAthletes.remove(i);
            }
        }
        consultedAthletes.add(0, athlete);
        trimHistory(consultedAthletes);
        JSONArray array = new JSONArray();
        try {
            for (Athlete consulted : consultedAthletes) {
                JSONObject json = new JSONObject()
                        .put("personUid", consulted.getPersonUid())
                        .put("firstName", consulted.getFirstName())
                        .put("familyName", consulted.getFamilyName())
                        .put("countryCodeNOC", consulted.getCountryCodeNOC())
                        .put("feiId", consulted.getFeiId())
                        .put("genderCode", genderCodeWithGender(consulted.getGender()));
                array.put(photo(json, consulted.getProfilePhotoUrl()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        preferences().edit().putString(PREF_ATHLETES_HISTORY, array.toString()).apply();
    }

    public ArrayList<Athlete> getConsultationAthletesHistory() {
        return consultedAthletes;
    }

    public void consultsHorse(Horse horse) {
        for (int i = consultedHorses.size() - 1; i >= 0; i--) {
            if (TextUtils.equals(consultedHorses.get(i).getFeiId(), horse.getFeiId())) {
                consultedHorses.remove(i);
            }
        }
        consultedHorses.add(0, horse);
        trimHistory(consultedHorses);
        JSONArray array = new JSONArray();
        try {
            for (Horse consulted : consultedHorses) {
                JSONObject json = new JSONObject()
                        .put("horseUid", consulted.getHorseUid())
                        .put("feiId", consulted.getFeiId())
                        .put("completeName", consulted.getName())
                        .put("countryCodeNOC", consulted.getCountryCodeNOC());
                array.put(photo(json, consulted.getProfilePhotoUrl()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        preferences().edit().putString(PREF_HORSES_HISTORY, array.toString()).apply();
    }

    public ArrayList<Horse> getConsultationHorsesHistory() {
        return consultedHorses;
    }

    private static void trimHistory(ArrayList<?> history) {
        while (history.size() > HISTORY_SIZE) {
            history.remove(history.size() - 1);
        }
    }

    private static JSONObject photo(JSONObject json, String url) throws JSONException {
        return url == null ? json : json.put("profilePhoto", new JSONObject().put("url", url));
    }

    public void displayProfileAthlete(Athlete athlete, Context context) {
        profileAthlete = athlete;
        context.startActivity(new Intent(context, AthleteProfileActivity.class));
    }

    public void displayProfileHorse(Horse horse, Context context) {
        profileHorse = horse;
        context.startActivity(new Intent(context, HorseProfileActivity.class));
    }

    // ACCOUNT

    public void createNewAccount(Person.NewAccount account, HttpRequest.HttpResponse httpResponse) {
        HttpRequest request = new HttpRequest(BuildConfig.API_URL + "account/create", false, false);
        request.setJSONBody(account.getJSONObject());
        request.execute(httpResponse);
    }

    // DATES

    /**
     * API dates: "yyyy-MM-dd'T'HH:mm:ss" or "yyyy-MM-dd". Null or unparsable gives null.
     */
    public static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(text);
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    // Full date for display, e.g. "December 18, 2026"; null gives "".
    public static String formatDate(Date date) {
        return date == null ? "" : DateFormat.getDateInstance(DateFormat.LONG).format(date);
    }

    // Date for file names, e.g. "2026-12-18"; null gives "".
    public static String formatDateHyphen(Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    // DISCIPLINES

    /**
     * The single disciplines of a mask, in display order.
     */
    public static ArrayList<Integer> getArrayDisciplines(int disciplines) {
        ArrayList<Integer> list = new ArrayList<>();
        for (int discipline : DISCIPLINES) {
            if ((disciplines & discipline) != 0) {
                list.add(discipline);
            }
        }
        return list;
    }

    // True when the mask holds at least one of the disciplines.
    public static boolean disciplinesContain(int disciplines, int discipline) {
        return (disciplines & discipline) != 0;
    }

    public static int getDiscipline(String code) {
        for (int i = 0; i < DISCIPLINE_CODES.length; i++) {
            if (DISCIPLINE_CODES[i].equalsIgnoreCase(code)) {
                return DISCIPLINES[i];
            }
        }
        return FEIDiscipline.FEIDisciplineNone;
    }

    // Index of the first discipline of the mask in display order, -1 for none.
    private static int disciplineIndex(int disciplines) {
        for (int i = 0; i < DISCIPLINES.length; i++) {
            if ((disciplines & DISCIPLINES[i]) != 0) {
                return i;
            }
        }
        return -1;
    }

    // Names of the mask's disciplines, comma separated.
    public static String disciplineString(Context context, int disciplines) {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < DISCIPLINES.length; i++) {
            if ((disciplines & DISCIPLINES[i]) != 0) {
                names.add(context.getString(DISCIPLINE_STRINGS[i]));
            }
        }
        return TextUtils.join(", ", names);
    }

    /**
     * Icon of the (first) discipline of the mask; 0, no icon, for none. The app only uses the
     * colour icons (colored = true).
     */
    public static int disciplineDrawable(Context context, int disciplines, boolean colored) {
        int index = disciplineIndex(disciplines);
        return index < 0 ? 0 : DISCIPLINE_DRAWABLES[index];
    }

    // Colour of the (first) discipline of the mask; the neutral brand colour for none.
    public static int getResourceColorDiscipline(int disciplines) {
        int index = disciplineIndex(disciplines);
        return index < 0 ? R.color.purple_fei_light : DISCIPLINE_COLORS[index];
    }

    // CODES

    public static int genderWithCode(String code) {
        if ("M".equalsIgnoreCase(code)) {
            return Gender.GenderMale;
        }
        if ("F".equalsIgnoreCase(code)) {
            return Gender.GenderFemale;
        }
        return Gender.GenderNone;
    }

    public static String genderCodeWithGender(int gender) {
        switch (gender) {
            case Gender.GenderMale: return "M";
            case Gender.GenderFemale: return "F";
            default: return null;
        }
    }

    public static String personGroupCodeWithPersonGroup(int group) {
        switch (group) {
            case FEIPersonGroup.FEIPersonGroupFEIAthlete: return "ATHLETE";
            case FEIPersonGroup.FEIPersonGroupNFMember: return "NF_MEMBER";
            case FEIPersonGroup.FEIPersonGroupFEIMember: return "MEMBER";
            case FEIPersonGroup.FEIPersonGroupCommitteesBureauTribunal: return "COMMITTEE";
            case FEIPersonGroup.FEIPersonGroupOCMember: return "OC_MEMBER";
            case FEIPersonGroup.FEIPersonGroupFEIOfficial: return "OFFICIAL";
            case FEIPersonGroup.FEIPersonGroupFEIEventsOrganiser: return "EVENT_ORGANISER";
            case FEIPersonGroup.FEIPersonGroupGroom: return "GROOM";
            case FEIPersonGroup.FEIPersonGroupTrainer: return "TRAINER";
            case FEIPersonGroup.FEIPersonGroupOwner: return "OWNER";
            case FEIPersonGroup.FEIPersonGroupPress: return "PRESS";
            case FEIPersonGroup.FEIPersonGroupFan: return "FAN";
            case FEIPersonGroup.FEIPersonGroupAccountExecutive: return "ACCOUNT_EXECUTIVE";
            default: return null;
        }
    }

    // Label of the groups offered at account creation.
    public static int personGroupResourcesWithPersonGroup(int group) {
        switch (group) {
            case FEIPersonGroup.FEIPersonGroupFEIAthlete: return R.string.group_athlete;
            case FEIPersonGroup.FEIPersonGroupFEIOfficial: return R.string.group_official;
            case FEIPersonGroup.FEIPersonGroupGroom: return R.string.group_groom;
            case FEIPersonGroup.FEIPersonGroupFEIEventsOrganiser: return R.string.group_events_organiser;
            case FEIPersonGroup.FEIPersonGroupOwner: return R.string.group_owner;
            case FEIPersonGroup.FEIPersonGroupTrainer: return R.string.group_trainer;
            case FEIPersonGroup.FEIPersonGroupPress: return R.string.group_press;
            case FEIPersonGroup.FEIPersonGroupFan: return R.string.group_fan;
            default: return 0;
        }
    }

    public static String connectionCodeWithFEIPersonConnection(int connection) {
        switch (connection) {
            case FEIPersonConnection.FEIConnectionGroom: return "GROOM";
            case FEIPersonConnection.FEIConnectionOwner: return "OWNER";
            case FEIPersonConnection.FEIConnectionRelative: return "RELATIVE";
            case FEIPersonConnection.FEIConnectionTrainer: return "TRAINER";
            case FEIPersonConnection.FEIConnectionOther: return "OTHER";
            default: return null;
        }
    }

    public static int connectionString(int connection) {
        switch (connection) {
            case FEIPersonConnection.FEIConnectionGroom: return R.string.connection_groom;
            case FEIPersonConnection.FEIConnectionOwner: return R.string.connection_owner;
            case FEIPersonConnection.FEIConnectionRelative: return R.string.connection_relative;
            case FEIPersonConnection.FEIConnectionTrainer: return R.string.connection_trainer;
            default: return R.string.connection_other;
        }
    }

    // Horse sex codes: 1 mare, 2 stallion, 3 gelding.
    public static int horseSexResource(int sex) {
        switch (sex) {
            case 1: return R.string.horse_sex_mare;
            case 2: return R.string.horse_sex_stallion;
            case 3: return R.string.horse_sex_gelding;
            default: return 0;
        }
    }

    // Endurance qualification level label.
    public static String getEventQualification(Context context, int level) {
        return context.getString(R.string.endurance_qualification_level, level);
    }

    // MISC

    // English ordinal: 1st, 2nd, 3rd, 4th, 11th, 12th, 13th, 21st...
    public static String ordinal(int number) {
        String[] suffixes = {"th", "st", "nd", "rd"};
        int lastTwo = number % 100;
        int last = number % 10;
        return number + (lastTwo >= 11 && lastTwo <= 13 || last > 3 ? "th" : suffixes[last]);
    }

    public static String implodeArray(ArrayList<String> items, String separator) {
        return TextUtils.join(separator, items);
    }

    public static int dipToPx(int dp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    // The colour with its alpha multiplied by factor.
    public static int adjustAlpha(int color, float factor) {
        int alpha = Math.round(Color.alpha(color) * factor);
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static void showAlertDialogError(Context context) {
        showAlertDialogError(context, R.string.error_generic);
    }

    public static void showAlertDialogError(Context context, int message) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.error_title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    public static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // Same form as the user agent RootActivity builds: "<app name> Android - <version> - <language>".
    public static String getUserAgent() {
        return SportAppApplication.getAppContext().getString(R.string.app_name) + " Android - "
                + BuildConfig.VERSION_NAME + " - " + Locale.getDefault().getDisplayLanguage();
    }
}
