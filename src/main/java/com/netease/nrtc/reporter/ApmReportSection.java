/*
 * Adds audio-processing figures and device audio modes to a report body, but only once
 * compatibility info exists. Callers fill the public apmStats object before the section is
 * flushed; appendTo reads it and writes its fields at the top level of the body, next to the
 * device id and app key.
 */
package com.netease.nrtc.reporter;

import android.content.Context;

import com.netease.nrtc.compat.CompatInfo;
import com.netease.nrtc.compat.EngineHolder;
import com.netease.nrtc.engine.impl.EngineConstants;
import com.netease.nrtc.voice.ApmReportStats;
import com.netease.nrtc.voice.device.AudioDeviceProbe;
import com.netease.nrtc.voice.device.mode.AudioModeInfo;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApmReportSection extends ReportSection {
    /**
     * Public and mutable, so the owner fills it in place; appendTo reads whatever values it holds
     * at flush time.
     */
    public ApmReportStats apmStats = new ApmReportStats();

    public ApmReportSection() {
    }

    @Override
    public final void appendTo(Context context, JSONObject body) {
        ApmReportStats stats = this.apmStats;
        CompatInfo compatInfo = EngineHolder.getCompatInfo();
        // Without compatibility info nothing is written, so the body carries no APM fields at all.
        if(compatInfo != null) {
            try {
                body.put("last_delay", stats.last_delay);
                body.put("apm_set_delay", stats.apm_set_delay);
                body.put("aec_index", stats.aec_index);
                body.put("nearend_volume", stats.nearend_volume);
                body.put("echo_volume", stats.echo_volume);
                body.put("noise_level", stats.noise_level);
                body.put("nonlinear_level", stats.nonlinear_level);
                // High performance is checked first, so a device that is both high-performance and
                // low-latency reports 2; low-latency alone gives 1; neither gives 0.
                int perfType = 0;
                if(AudioDeviceProbe.isHighPerformance(context)) {
                    perfType = 2;
                } else if(AudioDeviceProbe.isLowLatency(context)) {
                    perfType = 1;
                }

                body.put("android_perf_delay", perfType);
                body.put("android_capture_mode", AudioModeInfo.getCaptureMode());
                body.put("android_play_mode", AudioModeInfo.getPlayMode());
                body.put("device_id", compatInfo.getCompatId());
                body.put("appkey", EngineConstants.appKey);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }
}
