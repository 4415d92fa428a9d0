package org.velvolor.sportapp.classes;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Either a home-page ranking (code, label, logo, discipline and top ranks) or an entry-viewer
 * ranking (rankingUid, number, date and options). Ranks and options are never null.
 */
public class Ranking {
    private String code;
    private String label;
    private String logoName;
    private int discipline;
    private ArrayList<Rank> ranks = new ArrayList<>();

    private int rankingUid;
    private int number;
    private Date date;
    private HashMap<String, Object> options = new HashMap<>();

    public static Ranking fromJSONObject(JSONObject jsonObject) throws JSONException {
        Ranking ranking = new Ranking();
        ranking.code = jsonObject.optString("code", null);
        ranking.label = jsonObject.optString("label", null);
        // The logo is the name of a drawable resource, not a URL.
        ranking.logoName = jsonObject.isNull("logo") ? null : jsonObject.getString("logo");
        if (!jsonObject.isNull("disciplineCode"))
            ranking.discipline = SportApp.getDiscipline(jsonObject.getString("disciplineCode"));

        JSONArray ranksArray = jsonObject.optJSONArray("ranks");
        for (int i = 0; ranksArray != null && i < ranksArray.length(); i++) {
            JSONObject rankJSONObject = ranksArray.getJSONObject(i);
            ranking.ranks.add(Rank.newRank(Person.fromJSONObject(rankJSONObject.getJSONObject("person")),
                    rankJSONObject.getInt("position"), rankJSONObject.optInt("totalPoints", 0)));
        }

        ranking.rankingUid = jsonObject.optInt("rankingUid", 0);
        ranking.number = jsonObject.optInt("number", 0);
        ranking.date = SportApp.parseDate(jsonObject.isNull("date") ? null : jsonObject.getString("date"));
        JSONObject optionsJSONObject = jsonObject.optJSONObject("options");
        if (optionsJSONObject != null) {
            Iterator<String> keys = optionsJSONObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                ranking.options.put(key, optionsJSONObject.get(key));
            }
        }
        return ranking;
    }

    public String getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    public String getLogoName() {
        return logoName;
    }

    public int getDiscipline() {
        return discipline;
    }

    public ArrayList<Rank> getRanks() {
        return ranks;
    }

    public int getRankingUid() {
        return rankingUid;
    }

    public int getNumber() {
        return number;
    }

    public Date getDate() {
        return date;
    }

    public HashMap<String, Object> getOptions() {
        return options;
    }
}
