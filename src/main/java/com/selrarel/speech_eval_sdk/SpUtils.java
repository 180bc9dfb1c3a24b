/*
 * Stores and reads string and long values in one app-private SharedPreferences file, looked up
 * again on every call. Writes go through apply, which updates the in-memory copy at once and
 * writes to disk in the background, so a read right after a save already sees the value.
 */
package com.selrarel.speech_eval_sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences wrapper. All values live in one private preferences file.
 */
public class SpUtils {
    private static final String NAME = "speech_eval_sdk";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void save(Context context, String key, String value) {
        sp(context).edit().putString(key, value).apply();
    }

    public static void save(Context context, String key, long value) {
        sp(context).edit().putLong(key, value).apply();
    }

    /**
     * Returns "" when the key is absent.
     */
    public static String getString(Context context, String key) {
        String value = sp(context).getString(key, "");
        return value == null ? "" : value;
    }

    /**
     * Returns 0 when the key is absent.
     */
    public static long getLong(Context context, String key) {
        // A stored 0 and an absent key look the same to callers.
        return sp(context).getLong(key, 0L);
    }
}
