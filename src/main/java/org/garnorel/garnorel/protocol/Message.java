package org.garnorel.garnorel.protocol;

import android.util.Log;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One message of the protocol, sent as one JSON object per websocket text message. The keys are
 * the field names, and only the fields that are set are written. value is any JSON value.
 */
public class Message {
    public String type;
    public String kind;
    public String id;
    public String source;
    public String dest;
    public String username;
    public String password;
    public String token;
    public String group;
    public Object value;
    public String[] version;
    public JSONObject request;
    public JSONObject rtcConfiguration;
    public String replace;
    public String label;
    public String sdp;
    public JSONObject candidate;

    public Message() {
    }

    /**
     * Throws if the text is not a JSON object. A JSON null leaves the field unset.
     */
    public Message(String s) throws JSONException {
        final JSONObject j = new JSONObject(s);
        type = string(j, "type");
        kind = string(j, "kind");
        id = string(j, "id");
        source = string(j, "source");
        dest = string(j, "dest");
        username = string(j, "username");
        password = string(j, "password");
        token = string(j, "token");
        group = string(j, "group");
        value = j.isNull("value") ? null : j.get("value");
        if (!j.isNull("version")) {
            final JSONArray a = j.getJSONArray("version");
            version = new String[a.length()];
            for (int i = 0; i < a.length(); i++) {
                version[i] = a.getString(i);
            }
        }
        request = j.isNull("request") ? null : j.getJSONObject("request");
        rtcConfiguration = j.isNull("rtcConfiguration") ? null : j.getJSONObject("rtcConfiguration");
        replace = string(j, "replace");
        label = string(j, "label");
        sdp = string(j, "sdp");
        candidate = j.isNull("candidate") ? null : j.getJSONObject("candidate");
    }

    private static String string(JSONObject j, String name) throws JSONException {
        return j.isNull(name) ? null : j.getString(name);
    }

    /**
     * The JSON that is sent. put leaves out a null value.
     */
    @Override
    public String toString() {
        final JSONObject j = new JSONObject();
        try {
            j.put("type", type);
            j.put("kind", kind);
            j.put("id", id);
            j.put("source", source);
            j.put("dest", dest);
            j.put("username", username);
            j.put("password", password);
            j.put("token", token);
            j.put("group", group);
            j.put("value", value);
            j.put("version", version == null ? null : new JSONArray(Arrays.asList(version)));
            j.put("request", request);
            j.put("rtcConfiguration", rtcConfiguration);
            j.put("replace", replace);
            j.put("label", label);
            j.put("sdp", sdp);
            j.put("candidate", candidate);
        } catch (JSONException e) {
            Log.wtf(Stream.TAG, "Message.toString: " + e);
        }
        return j.toString();
    }
}
