/*
 * Describes a connection timeout in the report body: user and channel ids, the turn, proxy and
 * detect addresses, and any detection results gathered so far. DetectResultHandler appends to
 * detectResults and triggers the send once the list is full.
 */
package com.netease.nrtc.reporter;

import android.content.Context;

import com.netease.nrtc.base.JoinUtils;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcNetDetectResult;
import com.netease.nrtc.net.net_config;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TimeoutReportSection extends ReportSection {
    public final RtcConfig config;
    final net_config netConfig;
    public final String extraInfo;
    /**
     * Package-private and filled by DetectResultHandler; it may hold null entries for failed
     * detections.
     */
    List<RtcNetDetectResult> detectResults = new LinkedList<>();

    public TimeoutReportSection(RtcConfig config, net_config netConfig, String extra) {
        this.config = config;
        this.netConfig = netConfig;
        this.extraInfo = extra;
    }

    @Override
    public final void appendTo(Context context, JSONObject body) {
        try {
            JSONObject timeout = new JSONObject();
            timeout.put("uid", this.config.userId);
            timeout.put("cid", this.config.channel);
            // Address lists are joined with commas into a single string.
            timeout.put("turnaddrs", JoinUtils.join(this.netConfig.turnip, ","));
            timeout.put("proxyaddrs", JoinUtils.join(this.netConfig.proxyip, ","));
            timeout.put("detectaddrs", this.config.detect);
            // detectres is omitted when no results arrived; if every result is null, an empty
            // array is written instead.
            if(this.detectResults.size() > 0) {
                JSONArray array = new JSONArray();
                for (RtcNetDetectResult result : this.detectResults) {
                    if(result != null) {
                        array.put(result.toJsonObj());
                    }
                }

                timeout.put("detectres", array);
            }

            body.put("timeout", timeout);
        } catch (Throwable t) {
            // Any failure, such as a null config or netConfig, is rethrown unchecked.
            throw sneakyThrow(t);
        }

    }

    // Rethrows any throwable, checked ones included, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
