// Stand-in for the RTC SDK's flash task (camera thread): torch on or flash off.
package com.netease.nrtc.video.camera;

import android.hardware.Camera;

import com.netease.nrtc.base.Trace;

@SuppressWarnings("deprecation")
final class SetFlashTask implements Runnable {
    private final Camera1Capturer capturer;
    private final boolean enable;

    SetFlashTask(Camera1Capturer capturer, boolean enable) {
        this.capturer = capturer;
        this.enable = enable;
    }

    @Override
    public void run() {
        Camera.Parameters parameters = Camera1Capturer.getParametersSafe(capturer.camera);
        if (parameters == null) {
            return;
        }
        parameters.setFlashMode(enable ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        try {
            capturer.camera.setParameters(parameters);
        } catch (RuntimeException e) {
            Trace.error("Camera1Capturer", "setFlash failed " + e.getMessage());
        }
    }
}
