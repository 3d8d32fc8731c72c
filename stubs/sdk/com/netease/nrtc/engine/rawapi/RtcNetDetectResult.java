// Stand-in for the RTC SDK's result of probing one detect address.
package com.netease.nrtc.engine.rawapi;

import org.json.JSONException;
import org.json.JSONObject;

public final class RtcNetDetectResult {
    public String address;
    public int lossRate;
    public int rttMin;
    public int rttAvg;
    public int rttMax;
    public int rttMdev;

    public JSONObject toJsonObj() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("addr", address);
        json.put("loss", lossRate);
        json.put("rttmin", rttMin);
        json.put("rttavg", rttAvg);
        json.put("rttmax", rttMax);
        json.put("mdev", rttMdev);
        return json;
    }
}
