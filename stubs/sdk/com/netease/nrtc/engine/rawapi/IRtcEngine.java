// Stand-in for the RTC SDK's engine interface: only the version the SDK code in src/main reads.
package com.netease.nrtc.engine.rawapi;

public interface IRtcEngine {
    static int versionCode() {
        return 426;
    }

    static String versionName() {
        return "4.2.6";
    }
}
