// Stand-in for the RTC SDK's stats writer: adds its fields to a stats JSON root.
package com.netease.nrtc.monitor.statistics;

import org.json.JSONObject;

public interface StatsWriter {
    void appendTo(JSONObject root);
}
