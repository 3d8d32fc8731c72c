// Stand-in for the RTC SDK's video capturer interface: the capture controls and the observer that
// gets the frames.
package com.netease.nrtc.sdk.video;

public interface IVideoCapturer {
    interface VideoCapturerObserver {
        void onCapturerStarted(boolean success);

        void onCapturerStopped();

        /** format 13 is NV21. */
        void onByteBufferFrameCaptured(byte[] data, int size, int width, int height, int rotation, int fps,
                                       int format, long timestampMs, boolean frontFacing);

        void onTextureFrameCaptured(int width, int height, int oesTextureId, float[] transformMatrix, int rotation,
                                    int fps, long timestampMs, boolean frontFacing);
    }

    void startCapture(int width, int height, int fps);

    void stopCapture();

    void changeCaptureFormat(int width, int height, int fps);

    int switchCamera();

    void setZoom(int zoom);

    int getCurrentZoom();

    int getMaxZoom();

    int setFlash(boolean enable);

    void setMeteringAreas(float x, float y);
}
