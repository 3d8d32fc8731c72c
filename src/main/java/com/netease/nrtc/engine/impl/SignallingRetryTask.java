/*
 * Runs on the signalling executor when a tracked message's timer fires, and decides whether the
 * message is resent or its timeout is logged.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.base.Trace;

final class SignallingRetryTask implements Runnable {
    final RtcSignalling signalling;
    final RtcSignalling.SignallingMessage message;

    public final void run() {
        RtcSignalling rtcSignalling = this.signalling;
        // Removing the entry first means a fully acknowledged message, already absent, does
        // nothing. A resend registers the message again through sendMessage, so with retriesLeft 2
        // it is sent three times before the timeout is logged.
        RtcSignalling.SignallingTimeoutTask timeoutTask = rtcSignalling.pendingMessages.remove(this.message.serial);
        if (timeoutTask != null) {
            if (timeoutTask.message.retriesLeft > 0) {
                timeoutTask.message.retriesLeft--;
                rtcSignalling.sendMessage(this.message);
                return;
            }
            Trace.a("RtcSignalling", new StringBuilder("timeout -> { c:").append(this.message.type).append(", s:").append(this.message.serial).append(", u:").append(this.message.broadcast ? 0 : this.message.targetUids.get(0).longValue()).append(" }").toString());
        }
    }

    SignallingRetryTask(RtcSignalling rtcSignalling, RtcSignalling.SignallingMessage signallingMessage) {
        this.signalling = rtcSignalling;
        this.message = signallingMessage;
    }
}
