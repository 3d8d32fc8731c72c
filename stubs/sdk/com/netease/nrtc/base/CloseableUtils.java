// Stand-in for the RTC SDK's close helper.
package com.netease.nrtc.base;

import java.io.Closeable;
import java.io.IOException;

public final class CloseableUtils {
    private CloseableUtils() {
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            Trace.b("CloseableUtils", "close failed: " + e.getMessage());
        }
    }
}
