// Stand-in for the remote API that can't be had: one answer of the test server (status, body, content type).
package org.velvolor.sportapp.server;

import org.json.JSONArray;
import org.json.JSONObject;

public class Reply {
    public final int status;
    public final Object body;
    public final String contentType;

    /** body: JSONObject or JSONArray (sent as JSON), String or byte[]. */
    public Reply(int status, Object json) {
        this(status, json, json instanceof JSONObject || json instanceof JSONArray ? "application/json; charset=utf-8"
                : json instanceof String ? "text/plain; charset=utf-8" : "application/octet-stream");
    }

    public Reply(int status, Object body, String contentType) {
        this.status = status;
        this.body = body;
        this.contentType = contentType;
    }

    public static Reply status(int status, String code) {
        try {
            return new Reply(status, new JSONObject().put("status", code));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
