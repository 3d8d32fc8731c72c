// Stand-in for the RTC SDK's holder of a recorder's hardware effects and whether each is wanted.
package com.netease.nrtc.voice.device.capture;

import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

final class AudioEffects {
    AcousticEchoCanceler aec;
    NoiseSuppressor ns;
    AutomaticGainControl agc;
    boolean aecEnabled;
    boolean nsEnabled;
    boolean agcEnabled;
}
