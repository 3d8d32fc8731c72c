package com.netease.nrtc.engine.impl;

/**
 * 设置audioState并调用updateNetConfig
 */
final class SetCodeAndFlushTask implements Runnable {

    private final RtcEngineImpl target;
    private final int code;

    @Override
    public final void run() {
        // Same guard as packet delivery: outside state 3 or without a net engine, audioState is
        // left unchanged.
        if (target.engineState.get() != 3 || target.netEngine == null) {
            return;
        }
        target.audioState = code;
        target.updateNetConfig();
    }

    SetCodeAndFlushTask(RtcEngineImpl rtcEngineImpl, int i) {
        this.target = rtcEngineImpl;
        this.code = i;
    }
}
