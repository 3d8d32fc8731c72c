// Stand-in for the RTC SDK's width/height pair.
package com.netease.nrtc.base;

public final class VideoSize {
    public final int width;
    public final int height;

    public VideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
