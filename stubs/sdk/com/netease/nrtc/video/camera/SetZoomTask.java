// Stand-in for the RTC SDK's zoom task (camera thread): applies the zoom, limited to
// [0, max zoom], when the camera supports zoom, and keeps it as the current zoom.
package com.netease.nrtc.video.camera;

import android.hardware.Camera;

import com.netease.nrtc.base.Trace;

@SuppressWarnings("deprecation")
final class SetZoomTask implements Runnable {
    private final Camera1Capturer capturer;
    private final int zoom;

    SetZoomTask(Camera1Capturer capturer, int zoom) {
        this.capturer = capturer;
        this.zoom = zoom;
    }

    @Override
    public void run() {
        Camera.Parameters parameters = Camera1Capturer.getParametersSafe(capturer.camera);
        if (parameters == null || !parameters.isZoomSupported()) {
            Trace.warn("Camera1Capturer", "setZoom: zoom not supported");
            return;
        }
        int value = Math.max(0, Math.min(zoom, parameters.getMaxZoom()));
        parameters.setZoom(value);
        try {
            capturer.camera.setParameters(parameters);
            capturer.currentZoom = value;
        } catch (RuntimeException e) {
            Trace.error("Camera1Capturer", "setZoom failed " + e.getMessage());
        }
    }
}
