/*
 * Parses a room server JSON reply into an RtcConfig, plus a status code, a description and a
 * record flag. The code is always required. On 200, cid, token and the ips object are also
 * required; parseServerAddresses turns ips into TURN, proxy and detect address lists, log-trace
 * settings and flags. Optional net, sdk and quality settings are then read from "config". Failures
 * in required fields escape the constructor as the original exception; failures in optional parts
 * are printed and leave earlier values in place. A non-200 reply records only desc.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.engine.rawapi.RtcConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 房间服务器配置
 */
public final class RoomServerConfig {
    /**
     * Set only for a non-200 code whose reply contains desc; otherwise it stays empty.
     */
    public String description = "";
    public RtcConfig config = new RtcConfig();
    public int code;
    /**
     * Changes only when config.net.record is present in a 200 reply.
     */
    public boolean recordEnabled = false;

    public RoomServerConfig(String baseConfig) {
        try {
            // An empty or null string leads to IllegalArgumentException, which the outer catch
            // rethrows unchanged.
            if (!StringUtils.isEmpty(baseConfig)) {
                JSONObject configJson = new JSONObject(baseConfig);
                code = configJson.getInt("code");
                if (code == 200) {
                    config.appKeyChannel = configJson.optInt("source", 0);
                    config.channel = configJson.getLong("cid");
                    // getBytes encodes the token with the platform default charset.
                    config.encryptToken = configJson.getString("token").getBytes();
                    parseServerAddresses(configJson.getJSONObject("ips"));
                    // Everything in this block is optional. One JSONException inside stops the
                    // rest of it: a non-object "net", for example, skips the sdk and quality
                    // parsing. Values already set here and the required fields above are kept.
                    if (!configJson.isNull("config")) {
                        JSONObject subConfigJson = configJson.getJSONObject("config");
                        if (subConfigJson != null) {
                            try {
                                if (!subConfigJson.isNull("net")) {
                                    JSONObject netJson = subConfigJson.getJSONObject("net");
                                    // Each flag keeps its current value when its key is null or
                                    // not a boolean, because the current value is the optBoolean
                                    // fallback.
                                    if (!netJson.isNull("p2p")) {
                                        config.p2p = netJson.optBoolean("p2p", config.p2p);
                                    }
                                    if (!netJson.isNull("dtunnel")) {
                                        config.dTunnel = netJson.optBoolean("dtunnel", config.dTunnel);
                                    }
                                    if (!netJson.isNull("record")) {
                                        recordEnabled = netJson.optBoolean("record", recordEnabled);
                                    }
                                }
                                if (!subConfigJson.isNull("sdk")) {
                                    JSONObject sdkJson = subConfigJson.getJSONObject("sdk");
                                    if (!sdkJson.isNull("gpl")) {
                                        config.gpl = sdkJson.optBoolean("gpl", config.gpl);
                                    }
                                }
                                if (!subConfigJson.isNull("quality_level_limit")) {
                                    // Levels 1 to 4 and 7 pass through unchanged, while 5 and 6
                                    // are swapped, so level 5 gives limitVideoQuality 6. Any other
                                    // value keeps the current limit, including the 0 that optInt
                                    // returns for a non-numeric entry.
                                    int level = subConfigJson.optInt("quality_level_limit");
                                    int limitLevel = config.limitVideoQuality;
                                    switch (level) {
                                        case 1:
                                            limitLevel = 1;
                                            break;
                                        case 2:
                                            limitLevel = 2;
                                            break;
                                        case 3:
                                            limitLevel = 3;
                                            break;
                                        case 4:
                                            limitLevel = 4;
                                            break;
                                        case 5:
                                            limitLevel = 6;
                                            break;
                                        case 6:
                                            limitLevel = 5;
                                            break;
                                        case 7:
                                            limitLevel = 7;
                                            break;
                                    }
                                    config.limitVideoQuality = limitLevel;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    return;
                }
                // A non-200 reply without desc still constructs normally, so callers must check
                // code to tell success from failure.
                if (!configJson.isNull("desc")) {
                    description = configJson.getString("desc");
                    return;
                }
                return;
            }
            throw new IllegalArgumentException("config json is empty!");
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * 解析服务器地址
     */
    private void parseServerAddresses(JSONObject ipsJson) {
        try {
            JSONArray turnJsonArray = ipsJson.getJSONArray("turnaddrs");
            List<List<String>> turnAddresses = new ArrayList<>();
            int i = 0;
            while (i < turnJsonArray.length()) {
                List<String> group = new ArrayList<>();
                JSONArray groupJsonArray = turnJsonArray.getJSONArray(i);
                int j = 0;
                while (j < groupJsonArray.length()) {
                    group.add(groupJsonArray.getString(j));
                    j++;
                }
                if (group.size() > 0) {
                    turnAddresses.add(group);
                }
                i++;
            }
            if (turnAddresses.size() > 0) {
                config.turn = turnAddresses;
            }
            // proxyaddrs and detectTurnAddrs are optional and each has its own catch, so a
            // malformed list leaves only its own config field unchanged.
            try {
                if (!ipsJson.isNull("proxyaddrs")) {
                    List<String> proxyAddresses = new ArrayList<>();
                    JSONArray proxyJsonArray = ipsJson.getJSONArray("proxyaddrs");
                    for (i = 0; i < proxyJsonArray.length(); i++) {
                        proxyAddresses.add(proxyJsonArray.getString(i));
                    }
                    if (proxyAddresses.size() > 0) {
                        config.proxy = proxyAddresses;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (!ipsJson.isNull("detectTurnAddrs")) {
                    List<String> detectAddresses = new ArrayList<>();
                    JSONArray detectJsonArray = ipsJson.getJSONArray("detectTurnAddrs");
                    for (i = 0; i < detectJsonArray.length(); i++) {
                        detectAddresses.add(detectJsonArray.getString(i));
                    }
                    if (detectAddresses.size() > 0) {
                        config.detect = detectAddresses;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // optJSONObject yields null for a missing or non-object value, and logTrace is then
            // left as it was.
            JSONObject logTraceJson = ipsJson.optJSONObject("logtrace");
            if (logTraceJson != null) {
                config.logTrace = LogTraceParser.parse(logTraceJson);
            }
            // Unlike the lists, a grey or token value of the wrong type makes getBoolean or
            // getString throw, and that aborts the constructor.
            if (!ipsJson.isNull("grey")) {
                config.grayReleased = ipsJson.getBoolean("grey");
            }
            if (!ipsJson.isNull("token")) {
                config.roomServerToken = ipsJson.getString("token");
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
