// Stand-in for the RTC SDK's SurfaceTexture helper: a camera thread with its handler and a
// detached SurfaceTexture (no GL context here, so the texture id is 0) that the camera previews
// into; texture frames go to the listener one at a time until returnTextureFrame.
package com.netease.nrtc.video.gl;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;

public final class SurfaceTextureHelper {
    public interface OnTextureFrameAvailableListener {
        void onTextureFrameAvailable(int oesTextureId, float[] transformMatrix);
    }

    public final Handler handler;
    public final SurfaceTexture surfaceTexture;
    public volatile boolean quitting;
    private final HandlerThread thread;
    private OnTextureFrameAvailableListener listener;
    private boolean frameInUse;

    public static SurfaceTextureHelper create(String threadName) {
        HandlerThread thread = new HandlerThread(threadName);
        thread.start();
        return new SurfaceTextureHelper(thread);
    }

    private SurfaceTextureHelper(HandlerThread thread) {
        this.thread = thread;
        this.handler = new Handler(thread.getLooper());
        this.surfaceTexture = new SurfaceTexture(false);
        this.surfaceTexture.setOnFrameAvailableListener(texture -> {
            if (listener == null || frameInUse) {
                return;
            }
            frameInUse = true;
            float[] matrix = new float[16];
            texture.getTransformMatrix(matrix);
            listener.onTextureFrameAvailable(0, matrix);
        }, handler);
    }

    public void startListening(OnTextureFrameAvailableListener listener) {
        handler.post(() -> this.listener = listener);
    }

    public void stopListening() {
        handler.post(() -> this.listener = null);
    }

    public void returnTextureFrame() {
        handler.post(() -> frameInUse = false);
    }

    public void dispose() {
        quitting = true;
        handler.post(() -> {
            surfaceTexture.release();
            thread.quitSafely();
        });
    }
}
