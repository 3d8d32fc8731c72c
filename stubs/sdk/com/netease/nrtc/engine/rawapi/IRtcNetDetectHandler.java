// Stand-in for the RTC SDK's net detect callback: status 200 with a result, else a failure.
package com.netease.nrtc.engine.rawapi;

public interface IRtcNetDetectHandler {
    void onDetectResult(int status, RtcNetDetectResult result);
}
