/*
 * String lookup where a missing key and a JSON null both return fallback rather than text.
 */
package org.velvolor.sportapp.classes;

import org.json.JSONObject;

public class MyJSONObject {

    public static String optString(JSONObject json, String key, String fallback){
        if(json.has(key) && !json.isNull(key))
            return json.optString(key, fallback);
        else return fallback;
    }
}
