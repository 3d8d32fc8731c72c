/*
 * Decides, while it is being constructed, whether the cached config for one name can be used or
 * must be fetched again. The constructor checks the parser, the URL and the cache directory. It
 * then reads the version, ETag and config map from the cache file and applies the maps it finds.
 * Finally it weighs the cache age, the version code, a forced-refresh flag and the stored device
 * name. A refresh starts a ConfigDownloader thread that reads this object's fields; otherwise, or
 * on an early error, a notifier is posted through postWithRetry so the callback runs from the
 * handler.
 */
package com.netease.nrtc.compat.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.nrtc.base.CloseableUtils;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.handler.HandlerProvider;
import com.netease.nrtc.compat.parser.ConfigParser;
import com.netease.nrtc.engine.impl.EngineConstants;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.RtcCompatCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Map;

/**
 * Reads the named compat config from the cache file when it is constructed. It then either reports
 * the cached copy or starts a background download. Every callback goes through postWithRetry.
 */
public final class CompatConfigLoader extends ConfigTask {
    final String url;
    /**
     * Preference key for the device name saved by the last successful download; ConfigDownloader
     * writes the same literal key.
     */
    private final String deviceNameKey;
    /**
     * 24 hours (86,400,000 ms); a cache file older than this is refreshed.
     */
    private final long cacheIntervalMs;
    private final String cacheDir;
    final ConfigParser parser;
    final String configName;

    String deviceName;
    /**
     * Null when EngineConstants.context is null; then the device-name check is skipped and the
     * downloader stores no device name.
     */
    SharedPreferences prefs;
    RtcCompatCallback callback;

    CompatConfigLoader(String url, String cacheDir, CompatConfig config, String deviceName, RtcCompatCallback callback) {
        super(config);
        this.deviceNameKey = "device_name";

        this.url = url;
        this.cacheDir = cacheDir;
        this.cacheIntervalMs = 86400000;

        this.parser = config.parser;
        this.configName = config.name;

        this.deviceName = deviceName;

        if (EngineConstants.context != null) {
            this.prefs = EngineConstants.context.getSharedPreferences("NRTC_SDK_DEVICE", Context.MODE_PRIVATE);
        }

        // Set before any notifier is posted, because every notifier reads loader.callback when it
        // runs.
        this.callback = callback;

        // The three checks run in order and each returns early, so the cache is not read and no
        // download starts; only the first failing check is reported.
        if (parser == null) {
            postWithRetry(new NoParserNotifier(this));
            Trace.b("Compat", "prepare " + configName + " config error: no parser!");
            return;
        }

        if (StringUtils.isBlank(url)) {
            postWithRetry(new UrlBlankNotifier(this));
            Trace.b("Compat", "prepare " + configName + " config error: url is blank!");
            return;
        }

        if (StringUtils.isBlank(this.cacheDir)) {
            postWithRetry(new CachePathBlankNotifier(this));
            Trace.b("Compat", "prepare " + configName + " config error: cache path is blank!");
            return;
        }

        boolean needRefresh;
        // With no readable cache these defaults stay: lastUpdated 0 makes the interval the whole
        // current time, far above 24 h, so a refresh follows.
        int lastVer = 0;
        boolean needExpired = false;
        String lastETag = null;
        long lastUpdated = 0;
        // For example "official_config" inside cacheDir; ConfigDownloader writes to this same
        // File.
        File cacheFile = new File(this.cacheDir, configName + "_config");
        if (cacheFile.exists() && cacheFile.isFile() && cacheFile.canRead()) {
            long tick = System.currentTimeMillis();
            ObjectInputStream inputStream = null;
            try {
                // Cache file layout: version code, ETag, then the config map.
                inputStream = new ObjectInputStream(new FileInputStream(cacheFile)) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        // Every class named in the stream, including those inside the map, passes
                        // through here; a rejected name throws, which lands in the catch below and
                        // deletes the file.
                        if (!isConfigClass(desc.getName())) {
                            throw new InvalidClassException(desc.getName(), "unexpected class in config cache");
                        }
                        return super.resolveClass(desc);
                    }
                };
                lastVer = inputStream.readInt();
                lastETag = inputStream.readUTF();
                Map<String, Map<String, Object>> configs = (Map<String, Map<String, Object>>) inputStream.readObject();
                if (configs != null) {
                    Map<String, Object> defaultMap = configs.get("default");
                    if (defaultMap != null) {
                        applyConfig(defaultMap, false);
                    }

                    Map<String, Object> extraMap = configs.get("extra");
                    if (extraMap != null && !extraMap.isEmpty()) {
                        // The extra map is applied only when the cache was written by this same
                        // version code and the config is the official one; needExpired then forces
                        // a refresh even for a fresh cache.
                        if (lastVer == IRtcEngine.versionCode() && configName.equals("official")) {
                            needExpired = true;
                            applyConfig(extraMap, true);
                        }
                    }
                }

                // The file's modified time serves as the cache age; ConfigDownloader renews it on
                // a 304.
                lastUpdated = cacheFile.lastModified();

                Trace.a("Compat", "prepare " + configName + " config from cache used " + (System.currentTimeMillis() - tick) + " ms");
            } catch (Exception e) {
                Trace.b("Compat", "prepare " + configName + " config from cache error:" + e.getMessage());
                // If the read fails after readInt, lastVer is kept but lastUpdated stays 0, so a
                // refresh is still triggered. The ETag goes with the deleted file, so the server
                // sends the whole config again.
                cacheFile.delete();
                lastETag = null;
            } finally {
                CloseableUtils.closeQuietly(inputStream);
            }
        }

        long interval = System.currentTimeMillis() - lastUpdated;
        // Example: a file written 25 h ago gives an interval of 90,000,000 ms, above 86,400,000,
        // so it refreshes; a 1 h old file of the current version with no extra map applied goes on
        // to the device check.
        needRefresh = interval > cacheIntervalMs || lastVer != IRtcEngine.versionCode() || needExpired;
        // A device name that differs from the one saved by the last download also forces a
        // refresh; "" is read when none was saved.
        if (!needRefresh && prefs != null) {
            String preDeviceName = prefs.getString(deviceNameKey, "");
            if (!preDeviceName.equals(deviceName)) {
                Trace.a("Compat", configName + " compat device changed so refresh pre device : " + preDeviceName + "   current: " + deviceName);
                needRefresh = true;
            }
        }
        Trace.a("Compat", configName + " compat need refresh : " + needRefresh + " (interval=" + interval
                + ", lastVer=" + lastVer + ", currentVer=" + IRtcEngine.versionCode() + ", gray=" + needExpired + ")");
        if (needRefresh) {
            // The old ETag lets the server answer 304; it is null when there was no readable cache
            // or the read failed.
            new Thread(new ConfigDownloader(this, lastETag, cacheFile)).start();
        } else {
            postWithRetry(new CachedNotifier(this));
        }
    }

    // Accepts the JDK value and collection types and the SDK's own types stored in the config cache.
    private static boolean isConfigClass(String name) {
        // Array names are unwrapped: "[Ljava.lang.String;" has one '[' followed by 'L', so
        // "java.lang.String" is checked; a primitive array such as "[I" is accepted at once.
        int dims = 0;
        while (dims < name.length() && name.charAt(dims) == '[') {
            dims++;
        }
        if (dims > 0) {
            if (dims >= name.length() || name.charAt(dims) != 'L') {
                return true;
            }
            name = name.substring(dims + 1, name.length() - 1);
        }
        return name.startsWith("java.lang.") || name.startsWith("java.util.") || name.startsWith("com.netease.nrtc.");
    }

    // Posts the task to the handler, retrying once if the first post fails.
    static boolean postWithRetry(Runnable task) {
        // The second post is tried only if the first returns false; if both fail it returns false,
        // and the callers here ignore the result.
        return HandlerProvider.get().post(task) || HandlerProvider.get().post(task);
    }
}
