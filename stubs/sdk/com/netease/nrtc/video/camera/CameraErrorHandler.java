// Stand-in for the RTC SDK's Camera1 error callback: passes the system's error code to the capturer.
package com.netease.nrtc.video.camera;

import android.hardware.Camera;

@SuppressWarnings("deprecation")
final class CameraErrorHandler implements Camera.ErrorCallback {
    private final Camera1Capturer capturer;

    CameraErrorHandler(Camera1Capturer capturer) {
        this.capturer = capturer;
    }

    @Override
    public void onError(int error, Camera camera) {
        capturer.onCameraError(error);
    }
}
