/*
 * Holds the application context for static helpers and loads servers.properties from assets once,
 * caching it for later calls. init must run before any other method, because each of them uses the
 * stored context.
 */
package com.misavel.mobile_meeting.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 全局 Context、资源与配置（assets/servers.properties）
 */
public class Utils {
    private static Context context;
    private static Properties settings;

    public static void init(Context context) {
        // Keeps the application context rather than the one passed in, so passing an activity here
        // does not hold on to it.
        Utils.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static int getColor(int colorId) {
        return ContextCompat.getColor(context, colorId);
    }

    /**
     * assets/servers.properties 的内容（各服务器地址、nim.appkey、aes.key）
     */
    public static synchronized Properties getSettings() {
        if (settings == null) {
            Properties properties = new Properties();
            try (InputStream in = context.getAssets().open("servers.properties")) {
                properties.load(in);
            } catch (IOException e) {
                // A failed read leaves settings null, so the next call tries again.
                throw new IllegalStateException("servers.properties 读取失败", e);
            }
            settings = properties;
        }
        return settings;
    }
}
