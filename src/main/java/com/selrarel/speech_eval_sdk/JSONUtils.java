/*
 * Parses the whole text on every call, so reading several keys parses it once per key.
 */
package com.selrarel.speech_eval_sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads one top-level value from a JSON text. Never throws: null, empty or malformed text and a
 * missing key give 0 / "".
 */
class JSONUtils {

    static int getInt(String json, String key) {
        if (json == null || json.isEmpty()) return 0;
        try {
            // optInt 也会把数字字符串转成int
            return new JSONObject(json).optInt(key, 0);
        } catch (JSONException e) {
            return 0;
        }
    }

    static String getString(String json, String key) {
        if (json == null || json.isEmpty()) return "";
        try {
            // 非字符串的值（如数字）转成文本
            return new JSONObject(json).optString(key, "");
        } catch (JSONException e) {
            return "";
        }
    }
}
