/*
 * Writes one channel's quality statistics into the report body as a quality object. It holds the
 * main stats keyed by their own name, an rx array of per-stream stats, and the user and channel
 * ids.
 */
package com.netease.nrtc.reporter;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class QualityReportSection extends ReportSection {
    private final long channelId;
    private final long userId;
    /**
     * Both fields are public and set by the owner before flushing; a null mainStats just omits its
     * entry.
     */
    public RTCStats mainStats;
    public List<RTCStats> rxStats = new ArrayList<>();

    public QualityReportSection(long channelId, long userId) {
        this.channelId = channelId;
        this.userId = userId;
    }

    @Override
    public final void appendTo(Context context, JSONObject body) {
        try {
            JSONObject quality = new JSONObject();
            if (this.mainStats != null) {
                // The key is the stats object's own name, so the main entry has no fixed key.
                quality.put(this.mainStats.name, this.mainStats.toJson());
            }

            JSONArray rxArray = new JSONArray();
            for (RTCStats stats : this.rxStats) {
                // Null entries in rxStats are skipped rather than written as JSON null.
                if(stats != null) {
                    rxArray.put(stats.toJson());
                }
            }

            // rx is always present, as an empty array when there are no entries.
            quality.put("rx", rxArray);
            quality.put("uid", this.userId);
            quality.put("cid", this.channelId);
            body.put("quality", quality);
        } catch (Throwable t) {
            // Any failure, JSON errors included, is rethrown unchecked.
            throw sneakyThrow(t);
        }

    }

    // Rethrows any throwable, checked ones included, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
