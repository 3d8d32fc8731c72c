// Stand-in for the RTC SDK's capture frame rate meter: counts frames and reports the count of each
// second to the listener on ThreadUtils' thread until stopped.
package com.netease.nrtc.video.camera;

import com.netease.nrtc.base.thread.ThreadUtils;
import com.netease.nrtc.video.capture.VideoCapturerBase;

import java.util.concurrent.atomic.AtomicInteger;

final class FrameRateMeter implements Runnable {
    private final VideoCapturerBase.CapturerEventListener listener;
    private final AtomicInteger frames = new AtomicInteger();
    private volatile boolean stopped;

    FrameRateMeter(VideoCapturerBase.CapturerEventListener listener) {
        this.listener = listener;
        ThreadUtils.postDelayed(this, 1000);
    }

    void onFrame() {
        frames.incrementAndGet();
    }

    void stop() {
        stopped = true;
        ThreadUtils.getHandler().removeCallbacks(this);
    }

    @Override
    public void run() {
        if (stopped) {
            return;
        }
        int fps = frames.getAndSet(0);
        if (listener != null) {
            listener.onCaptureFrameRate(fps);
        }
        ThreadUtils.postDelayed(this, 1000);
    }
}
