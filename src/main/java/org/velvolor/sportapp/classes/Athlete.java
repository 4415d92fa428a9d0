/*
 * Holds an athlete's profile on top of the Person fields: photo and bio URLs, a bitmask of
 * registered disciplines, current horses, latest results and endurance qualification.
 * fromJSONObject builds a light athlete from a listing payload, while downloadProfile fills in the
 * full profile. downloadProfile first checks the downloaded flag, then the app-wide athleteProfile
 * map keyed by personUid, and only then calls the web service, parsing on the background callback
 * and reporting in onSuccess. Photo URLs are tied to the ImageCache, so a newer server photo
 * deletes the older cached file, and showPhoto draws a gender placeholder before loading the real
 * image.
 */
package org.velvolor.sportapp.classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.io.File;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.velvolor.sportapp.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Athlete extends Person {
    protected String profilePhotoUrl;
    protected String bioUrl;
    /**
     * Bitmask built by OR-ing the flag of each registration string, so listing the same discipline
     * twice has no extra effect; 0 means none were parsed.
     */
    protected int registrations;
    protected ArrayList<Horse> currentHorses;
    protected ArrayList<Result> latestResults;
    /**
     * Lets the anonymous HttpResponse callback pass this athlete to Result.newResult, since inside
     * the callback `this` is the callback object.
     */
    private Athlete self = this;
    protected int enduranceQualifLevel;
    protected int enduranceQualifPenalityPoints;

    /**
     * Server-side update time of the photo, compared with the modification time of the cached
     * image file.
     */
    protected Date lastUpdateDateProfilePhoto;

    /**
     * Set after a full parse or a memory-cache hit, and never reset; once true, downloadProfile
     * returns at once.
     */
    private boolean isProfileDownloaded;

    /**
     * The lists start empty so their getters never return null before a download.
     */
    public Athlete() {
        this.latestResults = new ArrayList<>();
        this.currentHorses = new ArrayList<>();

        this.registrations = 0;
    }

    /**
     * Copies only the basic Person fields and applies each optional key only when present; a
     * missing registrations key leaves the bitmask at 0.
     */
    public static Athlete fromJSONObject(JSONObject jsonObject) throws JSONException {
        Person person = Person.fromJSONObject(jsonObject);

        Athlete athlete = new Athlete();
        athlete.setFirstName(person.getFirstName());
        athlete.setFamilyName(person.getFamilyName());
        athlete.setCountryCodeNOC(person.getCountryCodeNOC());
        athlete.setFeiId(person.getFeiId());
        athlete.setEmail(person.getEmail());
        athlete.setPersonUid(person.getPersonUid());

        if (jsonObject.has("genderCode"))
            athlete.setGender(SportApp.genderWithCode(jsonObject.getString("genderCode")));

        // A present but null profilePhoto clears the photo. On a fresh athlete the URL is still
        // null, so no cached file is deleted.
        if (jsonObject.has("profilePhoto"))
            athlete.setProfilePhoto(jsonObject.isNull("profilePhoto") ? null : jsonObject.getJSONObject("profilePhoto"));

        if (jsonObject.has("bioUrl"))
            athlete.bioUrl = jsonObject.isNull("bioUrl") ? null : jsonObject.getString("bioUrl");
        if (jsonObject.has("registrations")) {
            JSONArray registrationsArray = jsonObject.getJSONArray("registrations");
            int discipline = 0;
            for (int i = 0; i < registrationsArray.length(); i++) {
                discipline |= SportApp.getDiscipline(registrationsArray.getString(i));
            }
            athlete.registrations = discipline;
        }

        return athlete;
    }

    /**
     * A JSONException, for example a missing url, is swallowed and leaves the previous URL and
     * date unchanged.
     */
    protected void setProfilePhoto(JSONObject profilePhoto) {
        if (profilePhoto == null) {
            // Must run before the URL is cleared, because the cached file is looked up by URL.
            removeProfileImageCache();
            profilePhotoUrl = null;
            lastUpdateDateProfilePhoto = null;
        } else {
            try {
                Date date = null;

                // A null or unreadable lastUpdateDate leaves date null, which skips the cache age
                // check in setProfilePhotoUrl.
                if (!profilePhoto.isNull("lastUpdateDate"))
                    date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z").parse(profilePhoto.getString("lastUpdateDate"), new ParsePosition(0));

                // Utilise le setter, qui possède des validations supplémentaires
                setProfilePhotoUrl(profilePhoto.getString("url"), date);
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Stores both values, then drops the cached image if it predates the server update. With a
     * null date the cached file is kept whatever its age.
     */
    protected void setProfilePhotoUrl(String profilePhotoUrl, Date lastUpdateDateProfilePhoto) {
        this.profilePhotoUrl = profilePhotoUrl;
        this.lastUpdateDateProfilePhoto = lastUpdateDateProfilePhoto;

        if (this.profilePhotoUrl != null && this.lastUpdateDateProfilePhoto != null) {
            //Si l'image est plus vieux que la nouvelle version, on supprime l'image.
            File file = ImageCache.getInstance().getFile(this.profilePhotoUrl);
            // Example: a file modified at 1000 ms with a server date of 5000 ms gives -4000, so
            // the file is deleted; equal times give 0 and keep it.
            if (file != null && file.exists() && file.lastModified() - this.lastUpdateDateProfilePhoto.getTime() < 0) {
                removeProfileImageCache();
            }
        }
    }

    protected void removeProfileImageCache() {

        // Without a URL there is no cache key, so there is nothing to delete.
        if (this.profilePhotoUrl == null) {
            return;
        }

        ImageCache.getInstance().deleteFile(this.profilePhotoUrl);
    }

    /**
     * Cette méthode télécharge le profile du cavalier. Si le profile a déjà été téléchargé
     * ou se trouve dans le cache mémoire, on n'ira pas le retélécharger.
     *
     * @param requestResponse Appelé à la fin du chargement
     */
    public void downloadProfile(final HttpRequest.RequestResponse requestResponse) {

        // Si le profile a déjà été téléchargé.
        if (isProfileDownloaded) {
            // Reports success synchronously with no network call.
            requestResponse.onFinish(true);
            return;
        }

        // A cache hit also sets isProfileDownloaded, so later calls take the first branch.
        if (loadFromMemoryCache()) {
            requestResponse.onFinish(true);
            return;
        }

        // The profile is fetched by personUid, not by feiId.
        String url = "https://api.equestrian.example/athlete/" + this.personUid;
        new HttpRequest(url, true, false).execute(new HttpRequest.HttpResponse() {

            @Override
            public void onSuccess(String url, Object response) {
                // Passes the flag rather than true, so a response that failed to parse in the
                // background is reported as a failure.
                if (requestResponse != null)
                    requestResponse.onFinish(isProfileDownloaded);
            }

            // Writes the fields directly, as this callback parses off the main thread; fields
            // parsed before a JSONException stay assigned.
            @Override
            public void onSuccessBgThread(String url, Object response) {
                JSONObject jsonObject;

                try {
                    jsonObject = (JSONObject) response;
                    firstName = jsonObject.getString("firstName");
                    familyName = jsonObject.getString("familyName");
                    // A missing feiId becomes 0 instead of throwing.
                    feiId = jsonObject.optInt("feiId", 0);
                    countryCodeNOC = jsonObject.getString("countryCodeNOC");
                    gender = SportApp.genderWithCode(jsonObject.getString("genderCode"));
                    // Goes through setProfilePhoto, so a newer server photo invalidates the cached
                    // file.
                    setProfilePhoto(jsonObject.isNull("profilePhoto") ? null : jsonObject.getJSONObject("profilePhoto"));
                    bioUrl = jsonObject.isNull("bioUrl") ? null : jsonObject.getString("bioUrl");

                    // Registrations
                    registrations = 0;
                    JSONArray registrationsArray = jsonObject.getJSONArray("registrations");
                    for (int i = 0; i < registrationsArray.length(); i++) {
                        registrations |= SportApp.getDiscipline(registrationsArray.getString(i));
                    }

                    // Optional block; when it is absent the previous level and points are kept (0
                    // on a new athlete).
                    if (jsonObject.has("enduranceQualification")) {
                        JSONObject endurance = jsonObject.getJSONObject("enduranceQualification");
                        enduranceQualifLevel = endurance.optInt("level", 0);
                        enduranceQualifPenalityPoints = endurance.optInt("penalityPoints", 0);
                    }

                    // Latests results
                    latestResults.clear();
                    // Each show object carries its own results array, and each result is tied to
                    // an Event built from that show and a Competition built from that event.
                    JSONArray latestResultsArray = jsonObject.getJSONArray("latestResults");
                    for (int i = 0; i < latestResultsArray.length(); i++) {
                        JSONObject showJSONObject = latestResultsArray.getJSONObject(i);
                        Show show = Show.fromJSONObject(showJSONObject);

                        JSONArray resultsArray = showJSONObject.getJSONArray("results");
                        for (int j = 0; j < resultsArray.length(); j++) {
                            JSONObject resultJSONObject = resultsArray.getJSONObject(j);
                            // A null rank is stored as 0.
                            int rankPosition = resultJSONObject.isNull("rankPosition") ? 0 : resultJSONObject.getInt("rankPosition");
                            String positionStatus = resultJSONObject.getString("positionStatusUid");
                            Event event = Event.fromJSONObject(resultJSONObject.getJSONObject("event"), show);
                            Competition competition = Competition.fromJSONObject(resultJSONObject.getJSONObject("competition"), event);

                            JSONObject horseJSONObject = resultJSONObject.getJSONObject("horse");
                            Horse horse = new Horse();
                            horse.setName(horseJSONObject.getString("completeName"));
                            horse.setFeiId(horseJSONObject.getString("feiId"));
                            horse.setHorseUid(horseJSONObject.getInt("horseUid"));

                            Result result = Result.newResult(self, horse, competition, null, rankPosition, positionStatus);
                            if (!resultJSONObject.isNull("obstacleHeight"))
                                result.setObstacleHeight(resultJSONObject.getString("obstacleHeight"));
                            latestResults.add(result);
                        }
                    }

                    // Current horses
                    currentHorses.clear();
                    // The list is cleared just above, so a repeated parse replaces the horses
                    // instead of appending duplicates.
                    JSONArray currentHorsesArray = jsonObject.getJSONArray("currentHorses");
                    for (int i = 0; i < currentHorsesArray.length(); i++) {
                        JSONObject horseJSONObject = currentHorsesArray.getJSONObject(i);

                        Horse horse = new Horse();
                        horse.setName(horseJSONObject.getString("completeName"));
                        horse.setFeiId(horseJSONObject.getString("feiId"));
                        horse.setHorseUid(horseJSONObject.getInt("horseUid"));

                        currentHorses.add(horse);
                    }

                    // Cached only after every required field parsed; a JSONException skips both
                    // the cache and the downloaded flag, so onSuccess reports a failure.
                    saveMemoryCache();

                    isProfileDownloaded = true;

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


            @Override
            public void onFailed(String url, Object response) {
                if (requestResponse != null)
                    requestResponse.onFinish(false);
            }
        });
    }

    public int getRegistrations() {
        return registrations;
    }

    public ArrayList<Horse> getCurrentHorses() {
        return this.currentHorses;
    }

    public ArrayList<Result> getLatestResults() {
        return this.latestResults;
    }

    public String getProfilePhotoUrl() {
        return profilePhotoUrl;
    }

    /**
     * Unlike the two-argument version, this setter leaves the date as it is and does no cache
     * check.
     */
    public void setProfilePhotoUrl(String profilePhotoUrl) {
        this.profilePhotoUrl = profilePhotoUrl;
    }

    public String getBioUrl() {
        return bioUrl;
    }

    public int getEnduranceQualifLevel() {
        return enduranceQualifLevel;
    }

    public int getEnduranceQualifPenalityPoints() {
        return enduranceQualifPenalityPoints;
    }

    public boolean hasEnduranceQualification() {
        // Needs both a nonzero level and the endurance bit. Example: level 2 without the endurance
        // registration gives false.
        return enduranceQualifLevel != 0 && (registrations & FEIDiscipline.FEIDisciplineEndurance) == FEIDiscipline.FEIDisciplineEndurance;
    }

    // Cette méthode retourne false si on devrait aller télécharger le profile.
    protected boolean loadFromMemoryCache() {
        // Returns false on a miss so the caller downloads. Only the profile fields are restored;
        // name, feiId, country and photo date keep their current values.
        if (!SportApp.getInstance().athleteProfile.containsKey(this.getPersonUid()))
            return false;

        HashMap<String, Object> data = SportApp.getInstance().athleteProfile.get(this.getPersonUid());
        // The casts and Integer unboxing rely on saveMemoryCache having written every key. The
        // lists are the same objects held in the map, so athletes with the same personUid share
        // them.
        this.latestResults = (ArrayList<Result>) data.get("latestResults");
        this.currentHorses = (ArrayList<Horse>) data.get("currentHorses");
        this.registrations = (Integer) data.get("registrations");
        this.gender = (Integer) data.get("gender");
        this.profilePhotoUrl = (String) data.get("profilePhotoUrl");
        this.bioUrl = (String) data.get("bioUrl");
        this.enduranceQualifLevel = (Integer) data.get("enduranceQualifLevel");
        this.enduranceQualifPenalityPoints = (Integer) data.get("enduranceQualifPenalityPoints");

        isProfileDownloaded = true;

        return true;
    }

    /**
     * Stores references to the current lists, not copies, and replaces any earlier entry for this
     * personUid.
     */
    protected void saveMemoryCache() {
        HashMap<String, Object> data = new HashMap<>();
        data.put("latestResults", this.latestResults);
        data.put("currentHorses", this.currentHorses);
        data.put("registrations", this.registrations);
        data.put("gender", this.gender);
        data.put("profilePhotoUrl", this.profilePhotoUrl);
        data.put("bioUrl", this.bioUrl);
        data.put("enduranceQualifLevel", this.enduranceQualifLevel);
        data.put("enduranceQualifPenalityPoints", this.enduranceQualifPenalityPoints);
        SportApp.getInstance().athleteProfile.put(getPersonUid(), data);
    }

    public void showPhoto(Context context, final ImageView imageView) {
        // The placeholder is set first so the view shows something while loading, and also when
        // there is no URL or the load fails.
        imageView.setImageResource(this.getGender() == Gender.GenderFemale ? R.drawable.placeholder_photo_f : R.drawable.placeholder_photo_m);

        if (this.getProfilePhotoUrl() != null) {

            ImageCache.getInstance().loadImage(this.getProfilePhotoUrl(), new ImageCache.ImageCacheListener() {
                /**
                 * Exécute quand le chargement de l'image est succès
                 *
                 * @param url    Le url de l'image
                 * @param bitmap L'image
                 */
                @Override
                public void onSuccess(String url, Bitmap bitmap) {
                    // A null bitmap keeps the placeholder.
                    if (bitmap != null)
                        imageView.setImageBitmap(bitmap);
                }

                /**
                 * Exécute quand le chargement de l'image est échoué
                 *
                 * @param url Le url de l'image
                 */
                @Override
                public void onFailed(String url) {
                }
            });
        }
    }
}
