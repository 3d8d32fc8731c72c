/*
 * Runs on its own thread, started by the loader, to fetch the config and rewrite the cache file.
 * It sends the previous ETag as If-None-Match and then branches on the status code. A 200 parses
 * the body and writes the version code, ETag and map in the order the loader reads them. A 304
 * renews the file's modified time. Any other code or an empty parse leaves the file alone. Each
 * outcome, including an exception, is reported by posting a notifier through postWithRetry.
 */
package com.netease.nrtc.compat.config;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.netease.nrtc.base.CloseableUtils;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.engine.rawapi.IRtcEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

final class ConfigDownloader implements Runnable {
    private final CompatConfigLoader loader;
    private final String etag;
    private final File cacheFile;

    ConfigDownloader(CompatConfigLoader loader, String etag, File cacheFile) {
        this.loader = loader;
        this.etag = etag;
        this.cacheFile = cacheFile;
    }

    @Override
    public final void run() {
        CompatConfigLoader loader = this.loader;
        String etag = this.etag;
        File cacheFile = this.cacheFile;
        ObjectOutputStream output = null;
        HttpURLConnection conn = null;
        Map<String, Object> newConfigs;
        try {
            conn = (HttpURLConnection) new URL(loader.url).openConnection();
            // A 5 s connect limit; a timeout throws and is reported through the catch below as
            // onException.
            conn.setConnectTimeout(5000);
            // With a blank ETag the request carries no If-None-Match, so a 304 is not expected.
            if (StringUtils.isNotBlank(etag)) {
                conn.setRequestProperty("If-None-Match", etag);
                Trace.a("Compat", "request new " + loader.configName + " compat from server(" + etag + ")");
            }
            int code = conn.getResponseCode();
            if (code == 200) {
                Trace.a("Compat", "parse server compat response.....");
                newConfigs = loader.parser.parse(conn.getInputStream());
                // The response ETag replaces the old one; if the header is absent it is null and
                // an empty string is written below.
                etag = conn.getHeaderField("ETag");
                conn.disconnect();
            } else {
                if (code == 304) {
                    // Renewing the modified time restarts the 24 h window, so the next loader sees
                    // an interval near 0 and uses the cache unless version, device or the forced
                    // flag say otherwise; the device name is not stored on this path.
                    cacheFile.setLastModified(System.currentTimeMillis());
                    Trace.a("Compat", "prepare " + loader.configName + " config from server: unmodified");
                    CompatConfigLoader.postWithRetry(new UnmodifiedNotifier(loader));
                } else {
                    Trace.a("Compat", "prepare " + loader.configName + " config from server: http error code " + code);
                    CompatConfigLoader.postWithRetry(new HttpErrorNotifier(loader, code));
                }
                return;
            }

            if (newConfigs.isEmpty()) {
                CompatConfigLoader.postWithRetry(new FlushErrorNotifier(loader));
                Trace.a("Compat", "prepare " + loader.configName + " config from server: flush error");
                return;
            }

            // A failed delete is only logged; FileOutputStream then overwrites the existing file.
            if (cacheFile.exists() && !cacheFile.delete()) {
                Trace.b("Compat", "prepare " + loader.configName + " config from server: delete old config error");
            }
            output = new ObjectOutputStream(new FileOutputStream(cacheFile));
            // Writing the current version code lets the next loader find lastVer equal to
            // IRtcEngine.versionCode(), so the version check stops forcing a refresh.
            output.writeInt(IRtcEngine.versionCode());
            output.writeUTF(etag == null ? "" : etag);
            output.writeObject(newConfigs);
            output.flush();
            // The device name is saved only after a full write, so the loader's device check keeps
            // forcing refreshes until a download completes for this device.
            if (loader.prefs != null && !TextUtils.isEmpty(loader.deviceName)) {
                SharedPreferences.Editor editor = loader.prefs.edit();
                editor.putString("device_name", loader.deviceName);
                editor.apply();
            }
            Trace.a("Compat", "prepare " + loader.configName + " config from server: updated(" + etag + ")");
            CompatConfigLoader.postWithRetry(new DownloadedNotifier(loader));
        } catch (Exception e) {
            Trace.b("Compat", "prepare " + loader.configName + " config from server: " + e.getMessage());
            // Hands the caught exception to onException from the handler.
            CompatConfigLoader.postWithRetry(() -> {
                if (loader.callback != null) {
                    loader.callback.onException(e);
                }
            });
        } finally {
            CloseableUtils.closeQuietly(output);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
