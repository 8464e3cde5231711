/*
 * Null-returning and throwing string lookups on org.json objects, for fields where a missing value
 * must read as null rather than as a default string.
 */
package com.elvizo.unofficial.gbvb.android.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONObjectUtils {
    /**
     * Gives null, not "" or "null", when the object is null or the key is absent or JSON null.
     */
    public static String optString(JSONObject object, String key) {
        if (object == null || key == null || object.isNull(key)) {
            return null;
        }
        // Non-string values come back as their text, so the number 5 gives "5".
        return object.optString(key);
    }

    /**
     * Like optString, but an absent or null value throws.
     */
    public static String getString(JSONObject object, String key) throws JSONException {
        String value = optString(object, key);
        if (value == null) {
            throw new JSONException("No value for " + key);
        }
        return value;
    }
}
