package org.velvolor.sportapp.classes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are shared: they come from SportApp's country list, so identity equals is enough.
 */
public class Country {
    private String nocCode;
    private String name;

    public Country(String nocCode, String name) {
        this.nocCode = nocCode;
        this.name = name;
    }

    public static Country fromJSONObject(JSONObject jsonObject) throws JSONException {
        return new Country(jsonObject.getString("nocCode"), jsonObject.getString("name"));
    }

    /**
     * Returns null for an unknown or null code.
     */
    public static Country getByNoc(String nocCode) {
        return SportApp.getInstance().getCountry(nocCode);
    }

    public String getNocCode() {
        return nocCode;
    }

    public String getName() {
        return name;
    }
}
