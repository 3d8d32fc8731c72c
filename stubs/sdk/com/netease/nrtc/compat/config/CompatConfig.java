// Stand-in for the RTC SDK's named compat config: its name (also the cache file's prefix), its
// parser and the values applied from the cache.
package com.netease.nrtc.compat.config;

import com.netease.nrtc.compat.parser.ConfigParser;

import java.util.HashMap;
import java.util.Map;

public final class CompatConfig {
    public final String name;
    final ConfigParser parser;
    public final Map<String, Object> values = new HashMap<>();

    public CompatConfig(String name, ConfigParser parser) {
        this.name = name;
        this.parser = parser;
    }
}
