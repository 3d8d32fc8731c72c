package com.netease.nrtc.engine.impl;

final class PacketDeliverTask implements Runnable {
    private final RtcEngineImpl target;
    private final long value;

    @Override
    public final void run() {
        // Drops the packet unless the engine is in state 3 and a net engine exists.
        if (target.engineState.get() != 3 || target.netEngine == null) {
            return;
        }
        target.netEngine.deliverPacket(value);
    }

    PacketDeliverTask(RtcEngineImpl rtcEngineImpl, long j) {
        this.target = rtcEngineImpl;
        this.value = j;
    }
}
