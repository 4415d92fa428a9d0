package org.velvolor.sportapp.classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.velvolor.sportapp.BuildConfig;
import org.velvolor.sportapp.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A horse from a list (name, ids, country, photo) whose profile is downloaded on demand. Horse
 * feiIds are strings. Sex: 0 unknown, 1 mare, 2 stallion, 3 gelding.
 */
public class Horse {
    /**
     * A placeholder horse of an entry, with no feiId.
     */
    public boolean isSlot;

    protected String name, feiId, countryCodeNOC, profilePhotoUrl;
    protected int horseUid, age, sex, registrations;
    protected String studBookCode, sireName, damName, sireOfDamName;
    protected boolean hasPedigree;
    protected boolean hasEnduranceQualification, isInRestPeriod;
    protected int enduranceQualifLevel;
    protected Date enduranceQualifRestStartDate, enduranceQualifRestEndDate;
    protected ArrayList<Result> latestResults = new ArrayList<>();
    private Horse self = this;
    private boolean isProfileDownloaded;

    public Horse() {
    }

    public Horse(String name, String feiId) {
        this.name = name;
        this.feiId = feiId;
    }

    public static Horse fromJSONObject(JSONObject jsonObject) throws JSONException {
        Horse horse = new Horse();
        horse.fill(jsonObject);
        return horse;
    }

    private void fill(JSONObject jsonObject) throws JSONException {
        horseUid = jsonObject.optInt("horseUid", horseUid);
        name = jsonObject.getString("completeName");
        feiId = jsonObject.isNull("feiId") ? null : jsonObject.getString("feiId");
        countryCodeNOC = jsonObject.isNull("countryCodeNOC") ? null : jsonObject.getString("countryCodeNOC");
        if (jsonObject.has("profilePhoto"))
            setProfilePhoto(jsonObject.isNull("profilePhoto") ? null : jsonObject.getJSONObject("profilePhoto"));
    }

    /**
     * A cached photo older than the server's lastUpdateDate is evicted, as for athletes.
     */
    private void setProfilePhoto(JSONObject profilePhoto) throws JSONException {
        if (profilePhoto == null) {
            if (profilePhotoUrl != null)
                ImageCache.getInstance().deleteFile(profilePhotoUrl);
            profilePhotoUrl = null;
            return;
        }
        profilePhotoUrl = profilePhoto.getString("url");
        if (profilePhoto.isNull("lastUpdateDate"))
            return;
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z").parse(profilePhoto.getString("lastUpdateDate"));
            File file = ImageCache.getInstance().getFile(profilePhotoUrl);
            if (file.exists() && file.lastModified() < date.getTime())
                ImageCache.getInstance().deleteFile(profilePhotoUrl);
        } catch (ParseException e) {
        }
    }

    private static int sexWithCode(String code) {
        if ("MARE".equalsIgnoreCase(code))
            return 1;
        if ("STALLION".equalsIgnoreCase(code))
            return 2;
        if ("GELDING".equalsIgnoreCase(code))
            return 3;
        return 0;
    }

    public void downloadProfile(final HttpRequest.RequestResponse requestResponse) {
        if (isProfileDownloaded) {
            requestResponse.onFinish(true);
            return;
        }

        new HttpRequest(BuildConfig.API_URL + "horse/" + horseUid, true, false).execute(new HttpRequest.HttpResponse() {
            @Override
            public void onSuccess(String url, Object response) {
                // A response that failed to parse left isProfileDownloaded false.
                if (requestResponse != null)
                    requestResponse.onFinish(isProfileDownloaded);
            }

            @Override
            public void onSuccessBgThread(String url, Object response) {
                try {
                    JSONObject jsonObject = (JSONObject) response;
                    fill(jsonObject);
                    age = jsonObject.optInt("age", 0);
                    sex = sexWithCode(jsonObject.optString("sexCode"));

                    registrations = 0;
                    JSONArray registrationsArray = jsonObject.getJSONArray("registrations");
                    for (int i = 0; i < registrationsArray.length(); i++) {
                        registrations |= SportApp.getDiscipline(registrationsArray.getString(i));
                    }

                    hasPedigree = !jsonObject.isNull("pedigree");
                    if (hasPedigree) {
                        JSONObject pedigree = jsonObject.getJSONObject("pedigree");
                        studBookCode = pedigree.isNull("studBookCode") ? null : pedigree.getString("studBookCode");
                        sireName = pedigree.isNull("sireName") ? null : pedigree.getString("sireName");
                        damName = pedigree.isNull("damName") ? null : pedigree.getString("damName");
                        sireOfDamName = pedigree.isNull("sireOfDamName") ? null : pedigree.getString("sireOfDamName");
                    }

                    hasEnduranceQualification = !jsonObject.isNull("enduranceQualification");
                    if (hasEnduranceQualification) {
                        JSONObject endurance = jsonObject.getJSONObject("enduranceQualification");
                        enduranceQualifLevel = endurance.optInt("level", 0);
                        isInRestPeriod = endurance.optBoolean("isInRestPeriod", false);
                        enduranceQualifRestStartDate = SportApp.parseDate(endurance.isNull("restPeriodStartDate") ? null : endurance.getString("restPeriodStartDate"));
                        enduranceQualifRestEndDate = SportApp.parseDate(endurance.isNull("restPeriodEndDate") ? null : endurance.getString("restPeriodEndDate"));
                    }

                    // Each result of a show names its athlete.
                    latestResults.clear();
                    JSONArray latestResultsArray = jsonObject.getJSONArray("latestResults");
                    for (int i = 0; i < latestResultsArray.length(); i++) {
                        JSONObject showJSONObject = latestResultsArray.getJSONObject(i);
                        Show show = Show.fromJSONObject(showJSONObject);

                        JSONArray resultsArray = showJSONObject.getJSONArray("results");
                        for (int j = 0; j < resultsArray.length(); j++) {
                            JSONObject resultJSONObject = resultsArray.getJSONObject(j);
                            int rankPosition = resultJSONObject.isNull("rankPosition") ? 0 : resultJSONObject.getInt("rankPosition");
                            String positionStatus = resultJSONObject.getString("positionStatusUid");
                            Event event = Event.fromJSONObject(resultJSONObject.getJSONObject("event"), show);
                            Competition competition = Competition.fromJSONObject(resultJSONObject.getJSONObject("competition"), event);
                            Athlete athlete = Athlete.fromJSONObject(resultJSONObject.getJSONObject("athlete"));

                            Result result = Result.newResult(athlete, self, competition, null, rankPosition, positionStatus);
                            if (!resultJSONObject.isNull("obstacleHeight"))
                                result.setObstacleHeight(resultJSONObject.getString("obstacleHeight"));
                            latestResults.add(result);
                        }
                    }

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

    public void showPhoto(Context context, final ImageView imageView) {
        imageView.setImageResource(R.drawable.tab_horses);

        if (profilePhotoUrl != null) {
            ImageCache.getInstance().loadImage(profilePhotoUrl, new ImageCache.ImageCacheListener() {
                @Override
                public void onSuccess(String url, Bitmap bitmap) {
                    if (bitmap != null)
                        imageView.setImageBitmap(bitmap);
                }

                @Override
                public void onFailed(String url) {
                }
            });
        }
    }

    /**
     * A substring match on the name. A null text throws.
     */
    public boolean containsTextIgnoreCase(String text) {
        return name != null && name.toLowerCase().contains(text.toLowerCase().trim());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFeiId() {
        return feiId;
    }

    public void setFeiId(String feiId) {
        this.feiId = feiId;
    }

    public int getHorseUid() {
        return horseUid;
    }

    public void setHorseUid(int horseUid) {
        this.horseUid = horseUid;
    }

    public String getProfilePhotoUrl() {
        return profilePhotoUrl;
    }

    public String getCountryCodeNOC() {
        return countryCodeNOC;
    }

    public int getAge() {
        return age;
    }

    public int getSex() {
        return sex;
    }

    public int getRegistrations() {
        return registrations;
    }

    public boolean hasPedigree() {
        return hasPedigree;
    }

    public String getStudBookCode() {
        return studBookCode;
    }

    public String getSireName() {
        return sireName;
    }

    public String getDamName() {
        return damName;
    }

    public String getSireOfDamName() {
        return sireOfDamName;
    }

    public boolean hasEnduranceQualification() {
        return hasEnduranceQualification;
    }

    public int getEnduranceQualifLevel() {
        return enduranceQualifLevel;
    }

    public boolean isInRestPeriod() {
        return isInRestPeriod;
    }

    public Date getEnduranceQualifRestStartDate() {
        return enduranceQualifRestStartDate;
    }

    public Date getEnduranceQualifRestEndDate() {
        return enduranceQualifRestEndDate;
    }

    public ArrayList<Result> getLatestResults() {
        return latestResults;
    }
}
