/*
 * Posted when the config has no parser, which stops loading before any cache read; reports an
 * exception to the callback, if set.
 */
package com.netease.nrtc.compat.config;

final class NoParserNotifier implements Runnable {
    private final CompatConfigLoader loader;

    NoParserNotifier(CompatConfigLoader loader) {
        this.loader = loader;
    }

    @Override
    public final void run() {
        if (loader.callback != null) {
            loader.callback.onException(new Throwable("prepare " + loader.configName + " config error: no parser!"));
        }
    }
}
