/*
 * Posted when a 200 response parses to an empty map, so nothing is cached; reports it as an
 * exception to the callback, if set.
 */
package com.netease.nrtc.compat.config;

final class FlushErrorNotifier implements Runnable {
    private final CompatConfigLoader loader;

    FlushErrorNotifier(CompatConfigLoader loader) {
        this.loader = loader;
    }

    @Override
    public final void run() {
        if (loader.callback != null) {
            loader.callback.onException(new Throwable("prepare " + loader.configName + " config from server: flush error"));
        }
    }
}
