// Stand-in for the RTC SDK's audio device descriptions: device and microphone text, the audio
// manager's state in the log, and the device's low-latency / pro audio features.
package com.netease.nrtc.voice.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MicrophoneInfo;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.engine.impl.EngineConstants;

public final class AudioDeviceProbe {
    private AudioDeviceProbe() {
    }

    public static String deviceToString(AudioDeviceInfo device) {
        return "AudioDevice{id=" + device.getId() + ", type=" + device.getType()
                + ", name=" + device.getProductName() + ", source=" + device.isSource() + "}";
    }

    public static String microphoneToString(MicrophoneInfo microphone) {
        return "Microphone{id=" + microphone.getId() + ", type=" + microphone.getType()
                + ", description=" + microphone.getDescription() + ", location=" + microphone.getLocation() + "}";
    }

    public static void logAudioState(String tag) {
        Context context = EngineConstants.appContext;
        AudioManager manager = context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (manager == null) {
            Trace.info(tag, "audio state: no audio manager");
            return;
        }
        Trace.info(tag, "audio state: mode=" + manager.getMode()
                + ", microphone mute=" + manager.isMicrophoneMute()
                + ", speakerphone=" + manager.isSpeakerphoneOn()
                + ", call volume=" + manager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
    }

    public static boolean isLowLatency(Context context) {
        return context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);
    }

    public static boolean isHighPerformance(Context context) {
        return context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_PRO);
    }
}
