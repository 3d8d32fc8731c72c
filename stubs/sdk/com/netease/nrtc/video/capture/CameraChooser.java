// Stand-in for the RTC SDK's camera choices: the fps range whose max is nearest the request (ties:
// the lower min), the size nearest the request, the number of cameras.
package com.netease.nrtc.video.capture;

import android.hardware.Camera;

import com.netease.nrtc.base.VideoSize;

import java.util.List;

@SuppressWarnings("deprecation")
public final class CameraChooser {
    private CameraChooser() {
    }

    /** An empty list gives the range [0:0], which leaves the camera's fps range as it is. */
    public static CaptureFormat.CaptureFormatFpsRange chooseClosestFpsRange(List<CaptureFormat.CaptureFormatFpsRange> ranges, int fps) {
        int target = fps * 1000;
        CaptureFormat.CaptureFormatFpsRange best = new CaptureFormat.CaptureFormatFpsRange(0, 0);
        int bestCost = Integer.MAX_VALUE;
        for (CaptureFormat.CaptureFormatFpsRange range : ranges) {
            int cost = Math.abs(range.max - target);
            if (cost < bestCost || (cost == bestCost && range.min < best.min)) {
                best = range;
                bestCost = cost;
            }
        }
        return best;
    }

    /** An empty list gives the requested size itself. */
    public static VideoSize chooseClosestSize(List<VideoSize> sizes, int width, int height) {
        VideoSize best = new VideoSize(width, height);
        int bestCost = Integer.MAX_VALUE;
        for (VideoSize size : sizes) {
            int cost = Math.abs(size.width - width) + Math.abs(size.height - height);
            if (cost < bestCost) {
                best = size;
                bestCost = cost;
            }
        }
        return best;
    }

    public static int getCameraCount() {
        return Camera.getNumberOfCameras();
    }
}
