/*
 * Runs on the signalling executor after start. It gives each running period a fresh timer and
 * empties the pending messages and per-uid state left from before.
 */
package com.netease.nrtc.engine.impl;

import java.util.Timer;

/**
 * 信令开始任务
 */
final class SignallingStartTask implements Runnable {
    private final RtcSignalling signalling;

    @Override
    public final void run() {
        this.signalling.timer = new Timer("nrtc_signalling_timer");
        this.signalling.pendingMessages.clear();
        this.signalling.syncStates.clear();
    }

    SignallingStartTask(RtcSignalling rtcSignalling) {
        this.signalling = rtcSignalling;
    }
}
