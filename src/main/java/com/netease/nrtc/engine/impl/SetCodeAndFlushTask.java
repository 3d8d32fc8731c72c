package com.netease.nrtc.engine.impl;

/**
 * 设置audioState并调用updateNetConfig
 */
final class SetCodeAndFlushTask implements Runnable {

    private final RtcEngineImpl target;
    private final int audioState;

    @Override
    public final void run() {
        // Same guard as packet delivery: outside the joined state or without a net engine,
        // audioState is left unchanged.
        if (target.engineState.get() != RtcEngineImpl.STATE_JOINED || target.netEngine == null) {
            return;
        }
        target.audioState = audioState;
        target.updateNetConfig();
    }

    SetCodeAndFlushTask(RtcEngineImpl rtcEngineImpl, int audioState) {
        this.target = rtcEngineImpl;
        this.audioState = audioState;
    }
}
