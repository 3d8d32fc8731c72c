// Stand-in for the RTC SDK's holder of the running engine's compat info (null when none is set;
// reports then leave their device fields out).
package com.netease.nrtc.compat;

public final class EngineHolder {
    private static volatile CompatInfo compatInfo;

    private EngineHolder() {
    }

    public static CompatInfo getCompatInfo() {
        return compatInfo;
    }

    public static void setCompatInfo(CompatInfo info) {
        compatInfo = info;
    }
}
