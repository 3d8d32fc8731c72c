/*
 * Posted when the download URL is blank, which stops loading before any cache read; reports an
 * exception to the callback, if set.
 */
package com.netease.nrtc.compat.config;

final class UrlBlankNotifier implements Runnable {
    private final CompatConfigLoader loader;

    UrlBlankNotifier(CompatConfigLoader loader) {
        this.loader = loader;
    }

    @Override
    public final void run() {
        if (loader.callback != null) {
            loader.callback.onException(new Throwable("prepare " + loader.configName + " config error: url is blank!"));
        }
    }
}
