// Stand-in for the RTC SDK's recorder routing listener: logs the device the recorder moved to.
package com.netease.nrtc.voice.device.capture;

import android.media.AudioDeviceInfo;
import android.media.AudioRouting;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.voice.device.AudioDeviceProbe;

final class AudioRoutingListener implements AudioRouting.OnRoutingChangedListener {
    private final String tag;

    AudioRoutingListener(String tag) {
        this.tag = tag;
    }

    @Override
    public void onRoutingChanged(AudioRouting router) {
        AudioDeviceInfo device = router.getRoutedDevice();
        Trace.info(tag, "Routing changed: " + (device == null ? "none" : AudioDeviceProbe.deviceToString(device)));
    }
}
