// Stand-in for the RTC SDK's capture restart after the camera was taken away (camera thread):
// on another thread (stopCapture waits for the camera thread) it stops the capture and starts it
// again with the last requested format.
package com.netease.nrtc.video.camera;

final class RestartCaptureTask implements Runnable {
    private final Camera1Capturer capturer;

    RestartCaptureTask(Camera1Capturer capturer) {
        this.capturer = capturer;
    }

    @Override
    public void run() {
        final int width = capturer.requestWidth;
        final int height = capturer.requestHeight;
        final int fps = capturer.requestFps;
        new Thread(() -> {
            capturer.stopCapture();
            capturer.startCapture(width, height, fps);
        }, "nrtc_camera_restart").start();
    }
}
