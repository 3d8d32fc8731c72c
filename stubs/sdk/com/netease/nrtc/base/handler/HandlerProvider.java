// Stand-in for the RTC SDK's shared handler: the handler of ThreadUtils' background thread.
package com.netease.nrtc.base.handler;

import android.os.Handler;

import com.netease.nrtc.base.thread.ThreadUtils;

public final class HandlerProvider {
    private HandlerProvider() {
    }

    public static Handler get() {
        return ThreadUtils.getHandler();
    }
}
