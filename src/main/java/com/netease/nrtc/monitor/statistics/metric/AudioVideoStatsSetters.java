package com.netease.nrtc.monitor.statistics.metric;

import com.netease.nrtc.base.annotation.StatsMarker;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineInt;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineInts;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineLong;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineString;

/**
 * Each setter returns this interface so calls can be chained.
 */
public interface AudioVideoStatsSetters {
    /**
     * Each annotation kind matches its parameter type: Int for int, Long for long, String for
     * String, and Ints for int[]. Keep them paired when a setter changes type.
     */
    @StatisticDefineInt(a="a_lost", b=0)
    @StatsMarker AudioVideoStatsSetters setTxAudioLostRate(int rate);

    @StatisticDefineInt(a="v_lost", b=0)
    @StatsMarker AudioVideoStatsSetters setTxVideoLostRate(int rate);

    @StatisticDefineInt(a="a_fps", b=0)
    @StatsMarker AudioVideoStatsSetters setTxAudioPacketsPerSecond(int fps);

    @StatisticDefineInt(a="v_fps", b=0)
    @StatsMarker AudioVideoStatsSetters setTxVideoPacketsPerSecond(int fps);

    @StatisticDefineInt(a="rtt", b=0)
    @StatsMarker AudioVideoStatsSetters setTxRtt(int rttMs);

    @StatisticDefineInt(a="rtt_mdev", b=0)
    @StatsMarker AudioVideoStatsSetters setTxJitter(int jitterMs);

    @StatisticDefineInt(a = "a_volume", b = 0)
    @StatsMarker AudioVideoStatsSetters audioVolume(int volume);

    @StatisticDefineInt(a = "a_cap_volume", b = 0)
    @StatsMarker AudioVideoStatsSetters audioCaptureVolume(int captureVolume);

    @StatisticDefineInt(a = "v_cap_fps", b = 0)
    @StatsMarker AudioVideoStatsSetters videoCaptureFps(int captureFps);

    @StatisticDefineString(a = "real_v_res", b = "")
    @StatsMarker AudioVideoStatsSetters videoSenderResolution(String resolution);

    @StatisticDefineInt(a = "set_v_quality", b = 0)
    @StatsMarker AudioVideoStatsSetters videoClientSetQuality(int quality);

    @StatisticDefineInt(a = "set_v_fps", b = 0)
    @StatsMarker AudioVideoStatsSetters videoClientSetFps(int fps);

    @StatisticDefineLong(a = "set_v_kbps", b = 0)
    @StatsMarker AudioVideoStatsSetters videoClientSetRate(long kbps);

    @StatisticDefineLong(a = "real_v_kbps", b = 0)
    @StatsMarker AudioVideoStatsSetters videoEncoderRate(long kbps);

    @StatisticDefineLong(a = "real_v_kbps_n", b = 0)
    @StatsMarker AudioVideoStatsSetters videoNetworkRate(long kbps);

    @StatisticDefineInt(a = "vdfn", b = 0)
    @StatsMarker AudioVideoStatsSetters videoDropFrameNum(int num);

    @StatisticDefineInt(a = "vin", b = 0)
    @StatsMarker AudioVideoStatsSetters videoIframeNum(int num);

    @StatisticDefineLong(a = "v_p_k", b = 0)
    @StatsMarker AudioVideoStatsSetters videoPFrameK(long kbps);

    @StatisticDefineLong(a = "v_p_n", b = 0)
    @StatsMarker AudioVideoStatsSetters videoPFrameN(long kbps);

    @StatisticDefineLong(a = "a_n", b = 0)
    @StatsMarker AudioVideoStatsSetters audioN(long kbps);

    @StatisticDefineLong(a = "a_k", b = 0)
    @StatsMarker AudioVideoStatsSetters audioK(long kbps);

    @StatisticDefineInt(a = "qos_v_fps", b = 0)
    @StatsMarker AudioVideoStatsSetters videoQosSetFps(int fps);

    @StatisticDefineLong(a = "qos_v_kbps", b = 0)
    @StatsMarker AudioVideoStatsSetters videoQosSetRate(long kbps);

    @StatisticDefineInt(a = "vrl_kbps", b=0)
    @StatsMarker AudioVideoStatsSetters videoRttAndLostNewBitrate(int kbps);

    @StatisticDefineInt(a = "bndmin", b=0)
    @StatsMarker AudioVideoStatsSetters bweNetDelayMin(int ms);

    @StatisticDefineInt(a = "bndmax", b=0)
    @StatsMarker AudioVideoStatsSetters bweNetDelayMax(int ms);

    @StatisticDefineInt(a = "vd_kbps", b=0)
    @StatsMarker AudioVideoStatsSetters videoDelayNewBitrate(int kbps);

    /**
     * This is the only array-valued setter; it uses StatisticDefineInts with b = 1, where every
     * other setter uses b = 0.
     */
    @StatisticDefineInts(a = "ld", b = 1)
    @StatsMarker AudioVideoStatsSetters lostDistribution(int[] distribution);

    @StatisticDefineInt(a = "ov", b = 0)
    @StatsMarker AudioVideoStatsSetters otherNetLibVersion(int version);

    @StatisticDefineInt(a = "aap",b=0)
    @StatsMarker AudioVideoStatsSetters audio_arq_pkts(int packets);

    @StatisticDefineInt(a = "vap",b=0)
    @StatsMarker AudioVideoStatsSetters video_arq_pkts(int packets);

    @StatisticDefineInt(a = "atp",b=0)
    @StatsMarker AudioVideoStatsSetters audio_total_ptks(int packets);

    @StatisticDefineInt(a = "vtp",b=0)
    @StatsMarker AudioVideoStatsSetters video_total_ptks(int packets);

    @StatisticDefineInt(a = "amrp",b=0)
    @StatsMarker AudioVideoStatsSetters audio_max_respond_pkts(int packets);

    @StatisticDefineInt(a = "vmrp",b=0)
    @StatsMarker AudioVideoStatsSetters video_max_respond_pkts(int packets);

    @StatisticDefineInt(a = "arr", b = 0)
    @StatsMarker AudioVideoStatsSetters audioRedRate(int rate);

    @StatisticDefineInt(a = "vrr", b = 0)
    @StatsMarker AudioVideoStatsSetters videoRedundancyRate(int rate);

    @StatisticDefineLong(a = "real_a_kbps", b = 0)
    @StatsMarker AudioVideoStatsSetters audioEncoderRate(long kbps);

    @StatisticDefineLong(a = "real_a_kbps_n", b = 0)
    @StatsMarker AudioVideoStatsSetters audioNetworkRate(long kbps);

    @StatisticDefineInt(a = "vljf", b = 0)
    @StatsMarker AudioVideoStatsSetters longJumpFrameFlag(int flag);

    @StatisticDefineInt(a = "pad_kbps", b = 0)
    @StatsMarker AudioVideoStatsSetters paddingSendBitrate(int kbps);
}
