// Stand-in for the RTC SDK's audio mode info, read from the audio manager of
// EngineConstants.appContext: capture mode = AudioManager mode, play mode = 1 on the speaker,
// 0 otherwise; -1 without a context.
package com.netease.nrtc.voice.device.mode;

import android.content.Context;
import android.media.AudioManager;

import com.netease.nrtc.engine.impl.EngineConstants;

public final class AudioModeInfo {
    private AudioModeInfo() {
    }

    public static int getCaptureMode() {
        AudioManager manager = audioManager();
        return manager == null ? -1 : manager.getMode();
    }

    public static int getPlayMode() {
        AudioManager manager = audioManager();
        return manager == null ? -1 : (manager.isSpeakerphoneOn() ? 1 : 0);
    }

    private static AudioManager audioManager() {
        Context context = EngineConstants.appContext;
        return context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }
}
