/*
 * Writes device, platform, network and SDK identification fields into a caller-supplied JSON
 * object for statistics reports. Build and compatibility details are captured once in the
 * constructor, while the time, network type and carrier name are read fresh on each appendTo call.
 * Any failure, including a JSONException, is rethrown unchecked through sneakyThrow.
 */
package com.netease.nrtc.monitor.statistics;

import android.os.Build;

import com.netease.nrtc.base.Preconditions;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.compat.CompatInfo;
import com.netease.nrtc.compat.EngineHolder;
import com.netease.nrtc.engine.impl.EngineConstants;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.utility.net.NetworkUtils;

import org.json.JSONObject;

public final class DeviceStatsWriter implements StatsWriter {

    private final String appKey;
    private final String systemDisplay;
    private final String deviceInfo;
    private final String deviceDetail;

    public DeviceStatsWriter(String appKey) {
        this.appKey = appKey;
        systemDisplay = Build.DISPLAY;
        deviceInfo = StringUtils.join("#", Build.MANUFACTURER, Build.MODEL);
        CompatInfo compatInfo = EngineHolder.getCompatInfo();
        // When no compatibility info is registered yet, the literal text "null" is stored, so the
        // device_detail_info key is still written.
        deviceDetail = compatInfo == null ? "null" : compatInfo.toString();
    }

    @Override
    public void appendTo(JSONObject root) {
        try {
            // A null root fails here, inside the try, so it too leaves through sneakyThrow.
            Preconditions.checkNotNull(root);
            root.put("system", systemDisplay);
            root.put("device", deviceInfo);
            root.put("ver", 2);
            root.put("time", System.currentTimeMillis());
            // The network type name is lowercased, so the same network always reports in one
            // letter case.
            root.put("net", NetworkUtils.getNetworkTypeName(NetworkUtils.getNetworkType(EngineConstants.appContext)).toLowerCase());
            root.put("platform", "Android-"+Build.VERSION.RELEASE);
            root.put("sdk_ver", IRtcEngine.versionName());
            root.put("appkey", appKey);
            root.put("device_detail_info", deviceDetail);
            String isp = NetworkUtils.getIspName(EngineConstants.appContext);
            // The isp key is written only for a non-empty carrier name; otherwise it is absent
            // from the object, not blank.
            if (StringUtils.isNotEmpty(isp)) {
                root.put("isp", isp);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable, checked ones included, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
