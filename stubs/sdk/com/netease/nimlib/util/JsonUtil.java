// Stand-in for the IM SDK (stubs/sdk): JSON helpers.
package com.netease.nimlib.util;

import org.json.JSONObject;

public final class JsonUtil {
    private JsonUtil() {
    }

    /** The value under key as a String, Integer, Long, Double or Boolean; null when absent. */
    public static Object getValue(JSONObject obj, String key) {
        Object v = obj.opt(key);
        return v == JSONObject.NULL ? null : v;
    }
}
