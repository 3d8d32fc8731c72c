/*
 * Declares a fluent setter contract for audio and video transport statistics: each method returns
 * the interface type so calls can chain, and its annotation binds it to a short report key with a
 * declared default. The annotation kind follows the parameter type in every case: int parameters
 * carry StatisticDefineInt, long ones StatisticDefineLong, the single String one
 * StatisticDefineString and the single int[] one StatisticDefineInts.
 */
package com.netease.nrtc.monitor.statistics.metric;

import com.netease.nrtc.base.annotation.StatsMarker;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineInt;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineInts;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineLong;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineString;

public interface AudioVideoStatsSetters {
    /**
     * Like every int and long metric here, the declared default is 0, the same as a measured zero.
     */
    @StatisticDefineInt(key = "a_lost", defaultValue = 0)
    @StatsMarker AudioVideoStatsSetters setTxAudioLostRate(int rate);

    @StatisticDefineInt(key = "v_lost", defaultValue = 0)
    @StatsMarker AudioVideoStatsSetters setTxVideoLostRate(int rate);

    /**
     * The parameter is named fps, but the method and key describe packets per second, not frames.
     */
    @StatisticDefineInt(key = "a_fps", defaultValue = 0)
    @StatsMarker AudioVideoStatsSetters setTxAudioPacketsPerSecond(int fps);

    @StatisticDefineInt(key = "v_fps", defaultValue = 0)
    @StatsMarker AudioVideoStatsSetters setTxVideoPacketsPerSecond(int fps);

    /**
     * Round-trip time in milliseconds; the matching jitter setter below stores its value under
     * rtt_mdev.
     */
    @StatisticDefineInt(key = "rtt", defaultValue = 0)
    @StatsMarker AudioVideoStatsSetters setTxRtt(int rttMs);

    @StatisticDefineInt(key = "rtt_mdev", defaultValue = 0)
    @StatsMarker AudioVideoStatsSetters setTxJitter(int jitterMs);

    @StatisticDefineInt(key = "a_volume", defaultValue = 0)
    @StatsMarker AudioVideoStatsSetters audioVolume(int volume);

    @StatisticDefineInt(key = "a_cap_volume", defaultValue = 0)
    @StatsMarker AudioVideoStatsSetters audioCaptureVolume(int captureVolume);

    @StatisticDefineInt(key = "v_cap_fps", defaultValue = 0)
    @StatsMarker AudioVideoStatsSetters videoCaptureFps(int captureFps);

    /**
     * The only String-valued setter, so its default is a String rather than a number.
     */
    @StatisticDefineString(key = "real_v_res", defaultValue = "")
    @StatsMarker AudioVideoStatsSetters videoSenderResolution(String resolution);

    @StatisticDefineInt(key = "set_v_quality", defaultValue = 0)
    @StatsMarker AudioVideoStatsSetters videoClientSetQuality(int quality);

    @StatisticDefineInt(key = "set_v_fps", defaultValue = 0)
    @StatsMarker AudioVideoStatsSetters videoClientSetFps(int fps);

    /**
     * Client-set video bitrate is a long in kbps, while some other bitrates, such as vrl_kbps and
     * vd_kbps, are ints.
     */
    @StatisticDefineLong(key = "set_v_kbps", defaultValue = 0)
    @StatsMarker AudioVideoStatsSetters videoClientSetRate(long kbps);

    @StatisticDefineLong(key = "real_v_kbps", defaultValue = 0)
    @StatsMarker AudioVideoStatsSetters videoEncoderRate(long kbps);

    @StatisticDefineLong(key = "real_v_kbps_n", defaultValue = 0)
    @StatsMarker AudioVideoStatsSetters videoNetworkRate(long kbps);

    @StatisticDefineInt(key = "vdfn", defaultValue = 0)
    @StatsMarker AudioVideoStatsSetters videoDropFrameNum(int num);

    @StatisticDefineInt(key = "vin", defaultValue = 0)
    @StatsMarker AudioVideoStatsSetters videoIframeNum(int num);

    /**
     * These four setters take a long named kbps; the value goes under its key as given, with no
     * conversion declared.
     */
    @StatisticDefineLong(key = "v_p_k", defaultValue = 0)
    @StatsMarker AudioVideoStatsSetters videoPFrameK(long kbps);

    @StatisticDefineLong(key = "v_p_n", defaultValue = 0)
    @StatsMarker AudioVideoStatsSetters videoPFrameN(long kbps);

    @StatisticDefineLong(key = "a_n", defaultValue = 0)
    @StatsMarker AudioVideoStatsSetters audioN(long kbps);

    @StatisticDefineLong(key = "a_k", defaultValue = 0)
    @StatsMarker AudioVideoStatsSetters audioK(long kbps);

    /**
     * Frame rate and bitrate under the qos_ keys are kept apart from the client-set values under
     * the set_ keys.
     */
    @StatisticDefineInt(key = "qos_v_fps", defaultValue = 0)
    @StatsMarker AudioVideoStatsSetters videoQosSetFps(int fps);

    @StatisticDefineLong(key = "qos_v_kbps", defaultValue = 0)
    @StatsMarker AudioVideoStatsSetters videoQosSetRate(long kbps);

    @StatisticDefineInt(key = "vrl_kbps", defaultValue = 0)
    @StatsMarker AudioVideoStatsSetters videoRttAndLostNewBitrate(int kbps);

    /**
     * Minimum and maximum delay are set separately, in milliseconds, under bndmin and bndmax.
     */
    @StatisticDefineInt(key = "bndmin", defaultValue = 0)
    @StatsMarker AudioVideoStatsSetters bweNetDelayMin(int ms);

    @StatisticDefineInt(key = "bndmax", defaultValue = 0)
    @StatsMarker AudioVideoStatsSetters bweNetDelayMax(int ms);

    @StatisticDefineInt(key = "vd_kbps", defaultValue = 0)
    @StatsMarker AudioVideoStatsSetters videoDelayNewBitrate(int kbps);

    /**
     * This is the only array-valued setter; it uses StatisticDefineInts with defaultLength = 1,
     * where every other setter uses defaultValue = 0.
     */
    @StatisticDefineInts(key = "ld", defaultLength = 1)
    @StatsMarker AudioVideoStatsSetters lostDistribution(int[] distribution);

    /**
     * The version is passed as a plain int.
     */
    @StatisticDefineInt(key = "ov", defaultValue = 0)
    @StatsMarker AudioVideoStatsSetters otherNetLibVersion(int version);

    /**
     * Setters with snake_case names still return the interface, so they chain like the rest.
     */
    @StatisticDefineInt(key = "aap", defaultValue = 0)
    @StatsMarker AudioVideoStatsSetters audio_arq_pkts(int packets);

    @StatisticDefineInt(key = "vap", defaultValue = 0)
    @StatsMarker AudioVideoStatsSetters video_arq_pkts(int packets);

    @StatisticDefineInt(key = "atp", defaultValue = 0)
    @StatsMarker AudioVideoStatsSetters audio_total_ptks(int packets);

    @StatisticDefineInt(key = "vtp", defaultValue = 0)
    @StatsMarker AudioVideoStatsSetters video_total_ptks(int packets);

    /**
     * Audio and video each have their own maximum-respond packet count.
     */
    @StatisticDefineInt(key = "amrp", defaultValue = 0)
    @StatsMarker AudioVideoStatsSetters audio_max_respond_pkts(int packets);

    @StatisticDefineInt(key = "vmrp", defaultValue = 0)
    @StatsMarker AudioVideoStatsSetters video_max_respond_pkts(int packets);

    @StatisticDefineInt(key = "arr", defaultValue = 0)
    @StatsMarker AudioVideoStatsSetters audioRedRate(int rate);

    @StatisticDefineInt(key = "vrr", defaultValue = 0)
    @StatsMarker AudioVideoStatsSetters videoRedundancyRate(int rate);

    /**
     * Audio encoder and network rates are longs, like the video pair real_v_kbps and
     * real_v_kbps_n.
     */
    @StatisticDefineLong(key = "real_a_kbps", defaultValue = 0)
    @StatsMarker AudioVideoStatsSetters audioEncoderRate(long kbps);

    @StatisticDefineLong(key = "real_a_kbps_n", defaultValue = 0)
    @StatsMarker AudioVideoStatsSetters audioNetworkRate(long kbps);

    /**
     * The flag is an int, with 0 as its declared default.
     */
    @StatisticDefineInt(key = "vljf", defaultValue = 0)
    @StatsMarker AudioVideoStatsSetters longJumpFrameFlag(int flag);

    /**
     * Padding bitrate is an int in kbps, unlike the long-typed encoder rates.
     */
    @StatisticDefineInt(key = "pad_kbps", defaultValue = 0)
    @StatsMarker AudioVideoStatsSetters paddingSendBitrate(int kbps);
}
