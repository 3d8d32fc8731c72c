// Stand-in for the RTC SDK's capture format: size and fps range (in thousandths of a frame per
// second); frames are NV21, so a frame is width * height * 3 / 2 bytes.
package com.netease.nrtc.video.capture;

import android.graphics.ImageFormat;

public final class CaptureFormat {
    public static final class CaptureFormatFpsRange {
        public final int min;
        public final int max;

        public CaptureFormatFpsRange(int min, int max) {
            this.min = min;
            this.max = max;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof CaptureFormatFpsRange
                    && ((CaptureFormatFpsRange) other).min == min && ((CaptureFormatFpsRange) other).max == max;
        }

        @Override
        public int hashCode() {
            return 65537 * min + max;
        }

        @Override
        public String toString() {
            return "[" + (min / 1000.0f) + ":" + (max / 1000.0f) + "]";
        }
    }

    public final int width;
    public final int height;
    public final CaptureFormatFpsRange framerate;

    public CaptureFormat(int width, int height, CaptureFormatFpsRange framerate) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
    }

    public int frameSize() {
        return width * height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof CaptureFormat)) {
            return false;
        }
        CaptureFormat format = (CaptureFormat) other;
        return width == format.width && height == format.height && framerate.equals(format.framerate);
    }

    @Override
    public int hashCode() {
        return 1 + (width * 65497 + height) * 251 + framerate.hashCode();
    }

    @Override
    public String toString() {
        return width + "x" + height + "@" + framerate;
    }
}
