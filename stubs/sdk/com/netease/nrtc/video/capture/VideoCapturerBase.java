// Stand-in for the RTC SDK's video capturer base: the state a capturer shares with the engine
// (context, texture helper, listeners, observer) and its start/stop hooks.
package com.netease.nrtc.video.capture;

import android.content.Context;
import android.hardware.Camera;

import com.netease.nimlib.sdk.avchat.model.AVChatCameraCapturer;
import com.netease.nrtc.video.gl.SurfaceTextureHelper;

@SuppressWarnings("deprecation")
public abstract class VideoCapturerBase implements AVChatCameraCapturer {
    public interface CapturerEventListener {
        void onCameraOpening(String cameraId);

        void onFirstFrameAvailable();

        void onCaptureFrameRate(int fps);

        void onCameraError(String error);

        void onCameraClosed();
    }

    public interface CapturerErrorListener {
        void onCameraSwitchDone(boolean frontFacing);

        void onCameraSwitchError(String error);
    }

    protected Context applicationContext;
    protected SurfaceTextureHelper surfaceTextureHelper;
    protected CapturerEventListener eventListener;
    protected CapturerErrorListener errorListener;
    /** false: frames go to the observer as NV21 byte buffers. */
    protected boolean capturingToTexture;
    private volatile VideoCapturerObserver observer;

    public abstract void initialize(Context applicationContext, boolean captureToTexture,
                                    SurfaceTextureHelper surfaceTextureHelper,
                                    CapturerEventListener eventListener,
                                    CapturerErrorListener errorListener);

    public void setObserver(VideoCapturerObserver observer) {
        this.observer = observer;
    }

    protected VideoCapturerObserver getObserver() {
        return observer;
    }

    /** Called by the engine when it takes the capturer into use. */
    public void onStart() {
    }

    /** Called by the engine when it lets the capturer go. */
    public void onStop() {
    }

    protected boolean isFrontCamera(String cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(Integer.parseInt(cameraId), info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }
}
