// Stand-in for the RTC SDK's per-room configuration, filled from the room server's join answer.
package com.netease.nrtc.engine.rawapi;

import java.util.List;
import java.util.Map;

public final class RtcConfig {
    public long userId;
    public long channel;
    public int appKeyChannel;
    public byte[] encryptToken;
    public boolean p2p;
    public boolean dTunnel;
    public boolean gpl;
    /** 0: the server sets no limit; 1 to 7: the level the server allows. */
    public int limitVideoQuality;
    public List<List<String>> turn;
    public List<String> proxy;
    public List<String> detect;
    public Map<String, String> logTrace;
    public boolean grayReleased;
    public String roomServerToken;
}
