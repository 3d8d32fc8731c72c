/*
 * Wraps a named map of statistic values and turns it into a JSON object on demand. The map is kept
 * by reference, so later changes to it show up in the next toJson call.
 */
package com.netease.nrtc.reporter;

import com.netease.nrtc.base.Preconditions;
import com.netease.nrtc.base.annotation.StatsMarker;

import java.util.Map;

import org.json.JSONObject;

@StatsMarker
public class RTCStats {
    /**
     * Package-private, so QualityReportSection can use it as the key for the main stats.
     */
    final String name;
    private final Map<String, Object> values;

    public RTCStats(String name, Map<String, Object> values) {
        Preconditions.checkNotNull(name);
        Preconditions.checkNotNull(values);
        this.values = values;
        this.name = name;
    }

    /**
     * Builds a new JSONObject on each call, copying every map entry; any failure is rethrown
     * unchecked.
     */
    public final JSONObject toJson() {
        try {
            JSONObject jsonObject = new JSONObject();
            for (Map.Entry<String, Object> entry : this.values.entrySet()) {
                jsonObject.put(entry.getKey(), entry.getValue());
            }
            return jsonObject;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @StatsMarker
    @SuppressWarnings("unchecked")
    static RTCStats create(String name, Map values) {
        return new RTCStats(name, values);
    }

    // Rethrows any throwable, checked ones included, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
