/*
 * Runnable that switches the engine to VoIP mode, then clears its destroyed flag while holding the
 * engine lock.
 */
package com.netease.nrtc.engine.impl;

final class ResetPendingTask implements Runnable {

    private final RtcEngineImpl target;

    @Override
    public final void run() {
        target.switchToVoipMode();
        synchronized (target.lock) {
            target.destroyed = false;
        }
    }

    ResetPendingTask(RtcEngineImpl rtcEngineImpl) {
        this.target = rtcEngineImpl;
    }
}
