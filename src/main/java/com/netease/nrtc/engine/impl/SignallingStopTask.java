/*
 * Runs on the signalling executor during shutdown. It cancels the timer, empties both maps and
 * detaches the listener, so no further sends or state callbacks go out.
 */
package com.netease.nrtc.engine.impl;

/**
 * 信令停止任务
 */
final class SignallingStopTask implements Runnable {
    private final RtcSignalling signalling;

    @Override
    public final void run() {
        this.signalling.timer.cancel();
        this.signalling.pendingMessages.clear();
        this.signalling.syncStates.clear();
        this.signalling.listener = null;
    }

    SignallingStopTask(RtcSignalling rtcSignalling) {
        this.signalling = rtcSignalling;
    }
}
