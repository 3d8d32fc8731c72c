// Stand-in for the RTC SDK's device compat info: the device (from Build) and the compat config
// values that apply to it; the compat id is the config's "compat_id" value.
package com.netease.nrtc.compat;

import android.os.Build;

import com.netease.nrtc.compat.config.CompatConfig;

public final class CompatInfo {
    private final CompatConfig config;

    public CompatInfo(CompatConfig config) {
        this.config = config;
    }

    public String getCompatId() {
        synchronized (config.values) {
            Object id = config.values.get("compat_id");
            return id == null ? "" : String.valueOf(id);
        }
    }

    @Override
    public String toString() {
        synchronized (config.values) {
            return "CompatInfo{device=" + Build.MANUFACTURER + "#" + Build.MODEL + "#" + Build.HARDWARE
                    + ", sdk=" + Build.VERSION.SDK_INT + ", config=" + config.name + config.values + "}";
        }
    }
}
