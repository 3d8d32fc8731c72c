// Stand-in part of the RTC SDK replacement: reads servers.properties (from the assets of
// EngineConstants.appContext, else EngineConstants.context, else the file
// src/main/assets/servers.properties under the working directory) and rewrites URLs whose origin a
// rewrite.*.from key names to the rewrite.*.to origin of the same name.
package com.netease.nrtc.base.http;

import android.content.Context;

import com.netease.nrtc.base.CloseableUtils;
import com.netease.nrtc.engine.impl.EngineConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class ServerSettings {
    private static Properties properties;

    private ServerSettings() {
    }

    public static String get(String key) {
        return properties().getProperty(key);
    }

    public static String rewrite(String url) {
        Properties props = properties();
        for (String key : props.stringPropertyNames()) {
            if (key.startsWith("rewrite.") && key.endsWith(".from")) {
                String from = props.getProperty(key);
                if (url.startsWith(from)) {
                    String to = props.getProperty(key.substring(0, key.length() - 5) + ".to");
                    return to + url.substring(from.length());
                }
            }
        }
        return url;
    }

    private static synchronized Properties properties() {
        if (properties == null) {
            properties = load();
        }
        return properties;
    }

    private static Properties load() {
        Properties props = new Properties();
        Context context = EngineConstants.appContext != null ? EngineConstants.appContext : EngineConstants.context;
        InputStream in = null;
        try {
            in = context != null ? context.getAssets().open("servers.properties")
                    : new FileInputStream(new File("src/main/assets/servers.properties"));
            props.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("servers.properties not readable", e);
        } finally {
            CloseableUtils.closeQuietly(in);
        }
        return props;
    }
}
