// Stand-in for the RTC SDK's hardware audio effect policy: "available" and "supported" both mean
// the platform has the effect; "use" is what the engine asks for (hardware AEC and NS on, AGC off).
package com.netease.nrtc.voice.device;

import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

public final class AudioEffectSupport {
    private static final boolean HARDWARE_AEC = true;
    private static final boolean HARDWARE_NS = true;
    private static final boolean HARDWARE_AGC = false;

    private AudioEffectSupport() {
    }

    public static boolean isAecAvailable() {
        return AcousticEchoCanceler.isAvailable();
    }

    public static boolean isNsAvailable() {
        return NoiseSuppressor.isAvailable();
    }

    public static boolean isAgcAvailable() {
        return AutomaticGainControl.isAvailable();
    }

    public static boolean isAecSupported() {
        return isAecAvailable();
    }

    public static boolean isNsSupported() {
        return isNsAvailable();
    }

    public static boolean isAgcSupported() {
        return isAgcAvailable();
    }

    public static boolean useHardwareAec() {
        return HARDWARE_AEC;
    }

    public static boolean useHardwareNs() {
        return HARDWARE_NS;
    }

    public static boolean useHardwareAgc() {
        return HARDWARE_AGC;
    }
}
