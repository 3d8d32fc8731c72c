// Stand-in for the RTC SDK's parser of the join answer's "logtrace" object: every key with its
// value as text.
package com.netease.nrtc.engine.impl;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

final class LogTraceParser {
    private LogTraceParser() {
    }

    static Map<String, String> parse(JSONObject json) {
        Map<String, String> values = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            values.put(key, json.optString(key));
        }
        return values;
    }
}
