// Stand-in for the RTC SDK's API level check.
package com.netease.nrtc.base;

import android.os.Build;

public final class SdkVersion {
    private SdkVersion() {
    }

    public static boolean isAtLeast(int level) {
        return Build.VERSION.SDK_INT >= level;
    }
}
