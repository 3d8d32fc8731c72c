// Stand-in for the RTC SDK's audio processing stats that the Apm report section sends.
package com.netease.nrtc.voice;

public final class ApmReportStats {
    public int last_delay;
    public int apm_set_delay;
    public int aec_index;
    public int nearend_volume;
    public int echo_volume;
    public int noise_level;
    public int nonlinear_level;
}
