// Stand-in for the RTC SDK's engine-wide settings, set by whoever starts the engine.
package com.netease.nrtc.engine.impl;

import android.content.Context;

public final class EngineConstants {
    /** Context for the compat loader's preferences; null skips the device-name check. */
    public static Context context;
    /** Application context for reports, stats, network state and servers.properties. */
    public static Context appContext;
    public static String appKey;

    private EngineConstants() {
    }
}
