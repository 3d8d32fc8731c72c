/*
 * Posted on a 304 answer after the cache file's time is renewed; reports it through onCached, if a
 * callback is set.
 */
package com.netease.nrtc.compat.config;

final class UnmodifiedNotifier implements Runnable {
    private final CompatConfigLoader loader;

    UnmodifiedNotifier(CompatConfigLoader loader) {
        this.loader = loader;
    }

    @Override
    public final void run() {
        if (loader.callback != null) {
            loader.callback.onCached();
        }
    }
}
