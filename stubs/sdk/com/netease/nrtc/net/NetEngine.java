// Stand-in for the RTC SDK's native net engine: keeps the applied net config and counts the
// packets handed to it (the stand-in has no media transport).
package com.netease.nrtc.net;

import java.util.concurrent.atomic.AtomicLong;

public class NetEngine {
    public final net_config config;
    public final AtomicLong deliveredPackets = new AtomicLong();
    public volatile long lastPacket;

    public NetEngine(net_config config) {
        this.config = config;
    }

    public void deliverPacket(long packet) {
        lastPacket = packet;
        deliveredPackets.incrementAndGet();
    }

    public synchronized void applyConfig(int audioState) {
        config.audioState = audioState;
    }
}
