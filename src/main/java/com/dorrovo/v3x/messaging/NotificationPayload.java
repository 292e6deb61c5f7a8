/*
 * Holds one notification's data and converts it to and from a JSON object, the form used for
 * scheduled local notifications, for the stored last push payload and for the intent extra passed
 * on a tap.
 */
package com.dorrovo.v3x.messaging;

import com.dorrovo.v3x.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationPayload {
    static final String TAG = "NotificationAPI";
    public long time;
    public String title;
    public String body;
    public int Id;
    public String iconResName;
    public String bigPicture;
    public String category;
    public String action; // can contain an URL

    /**
     * Always writes time and id, and adds only the string fields that are not null; returns null
     * if building the JSON fails.
     */
    public String serialize() {
        JSONObject json;
        String result = null;
        try {
            json = new JSONObject();
            json.put("time", time);
            json.put("id", Id);
            if (title != null)
                json.put("title", title);
            if (body != null)
                json.put("body", body);
            if(iconResName != null) {
                json.put("icon", iconResName);
            }
            if(category != null) {
                json.put("category", category);
            }
            if (bigPicture != null)
                json.put("imageurl", bigPicture);
            if (action != null)
                json.put("action", action);
            result = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Key for storing and alarming a scheduled notification: time followed by title, so time 1000
     * and title Hi give 1000Hi; a null title adds the text null.
     */
    public String getId() {
        return Long.toString(time) + title;
    }

    /**
     * Returns null when the JSON cannot be parsed or has no numeric time. Missing optional keys
     * come back as empty strings rather than null, and a missing id as 0, so null checks elsewhere
     * treat those fields as present.
     */
    public static NotificationPayload deserialize(String json, boolean removeHTML) {

        NotificationPayload result = null;
        JSONObject js;
        try {
            result = new NotificationPayload();
            js = new JSONObject(json);
            result.time = js.getLong("time");
            result.category = js.optString("category");
            result.iconResName = js.optString("icon");
            result.Id = js.optInt("id", 0);
            result.bigPicture = js.optString("imageurl");
            result.action = js.optString("action");
            if (removeHTML) {
                result.title = Utils.unescapeJava(js.optString("title"));
                result.body = Utils.unescapeJava(js.optString("body"));
            }
            else {
                result.title = js.optString("title");
                result.body = js.optString("body");
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }
}
