// Stand-in for the RTC SDK's Camera1 conversions: fps ranges and sizes into the capture types, and
// the facing check (a null info is not front facing).
package com.netease.nrtc.video.camera;

import android.hardware.Camera;

import com.netease.nrtc.base.VideoSize;
import com.netease.nrtc.video.capture.CaptureFormat;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
final class Camera1Helper {
    private Camera1Helper() {
    }

    static List<CaptureFormat.CaptureFormatFpsRange> convertFramerates(List<int[]> ranges) {
        List<CaptureFormat.CaptureFormatFpsRange> result = new ArrayList<>();
        if (ranges != null) {
            for (int[] range : ranges) {
                result.add(new CaptureFormat.CaptureFormatFpsRange(
                        range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]));
            }
        }
        return result;
    }

    static List<VideoSize> convertSizes(List<Camera.Size> sizes) {
        List<VideoSize> result = new ArrayList<>();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                result.add(new VideoSize(size.width, size.height));
            }
        }
        return result;
    }

    static boolean isFrontFacing(Camera.CameraInfo info) {
        return info != null && info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }
}
