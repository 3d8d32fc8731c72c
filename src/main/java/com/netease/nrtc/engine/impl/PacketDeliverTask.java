package com.netease.nrtc.engine.impl;

final class PacketDeliverTask implements Runnable {
    private final RtcEngineImpl target;
    private final long packet;

    @Override
    public final void run() {
        // Drops the packet unless the engine is joined and a net engine exists.
        if (target.engineState.get() != RtcEngineImpl.STATE_JOINED || target.netEngine == null) {
            return;
        }
        target.netEngine.deliverPacket(packet);
    }

    PacketDeliverTask(RtcEngineImpl rtcEngineImpl, long packet) {
        this.target = rtcEngineImpl;
        this.packet = packet;
    }
}
