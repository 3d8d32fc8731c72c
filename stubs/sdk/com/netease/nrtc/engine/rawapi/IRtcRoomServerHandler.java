// Stand-in for the RTC SDK's room server answer callback.
package com.netease.nrtc.engine.rawapi;

public interface IRtcRoomServerHandler {
    void onResult(int code, String msg);
}
