// Stand-in for the RTC SDK's compat config task base: applies cached values to its CompatConfig
// ("extra" values override "default" ones) and starts a CompatConfigLoader.
package com.netease.nrtc.compat.config;

import com.netease.nrtc.engine.rawapi.RtcCompatCallback;

import java.util.Map;

public class ConfigTask {
    final CompatConfig config;

    ConfigTask(CompatConfig config) {
        this.config = config;
    }

    /**
     * Loads the config: the cache when fresh, else a download from url; the result reaches the
     * callback on HandlerProvider's thread.
     */
    public static ConfigTask load(String url, String cacheDir, CompatConfig config, String deviceName, RtcCompatCallback callback) {
        return new CompatConfigLoader(url, cacheDir, config, deviceName, callback);
    }

    final void applyConfig(Map<String, Object> values, boolean extra) {
        synchronized (config.values) {
            if (extra) {
                config.values.putAll(values);
            } else {
                for (Map.Entry<String, Object> entry : values.entrySet()) {
                    config.values.putIfAbsent(entry.getKey(), entry.getValue());
                }
            }
        }
    }
}
