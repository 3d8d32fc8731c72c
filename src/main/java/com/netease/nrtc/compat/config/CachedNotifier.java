/*
 * Posted when the cached config is fresh enough to use; calls onCached if a callback is set.
 */
package com.netease.nrtc.compat.config;

final class CachedNotifier implements Runnable {
    private final CompatConfigLoader loader;

    CachedNotifier(CompatConfigLoader loader) {
        this.loader = loader;
    }

    @Override
    public final void run() {
        if (loader.callback != null) {
            loader.callback.onCached();
        }
    }
}
