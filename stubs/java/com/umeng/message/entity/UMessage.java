// Stand-in for the Umeng push SDK 2.x (com.umeng.message.entity.UMessage): a received push message.
package com.umeng.message.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One push message, read from its JSON. The fields sit either at the top level or under "body"
 * (the layout of a message as the push cloud sends it).
 */
public class UMessage {

    public String title;
    public String text;
    public String custom;
    /** "go_custom" when the message carries a custom action, otherwise "go_app". */
    public String after_open;

    public UMessage(JSONObject json) throws JSONException {
        if (json == null) {
            throw new JSONException("message is null");
        }
        JSONObject body = json.has("body") ? json.getJSONObject("body") : json;
        title = body.optString("title", "");
        text = body.optString("text", "");
        custom = body.optString("custom", "");
        after_open = body.optString("after_open", custom.length() > 0 ? "go_custom" : "go_app");
    }
}
