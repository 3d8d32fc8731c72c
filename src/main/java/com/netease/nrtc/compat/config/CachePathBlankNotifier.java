/*
 * Posted by the loader when its cache directory is blank; reports that as an exception to the
 * callback, if one is set.
 */
package com.netease.nrtc.compat.config;

final class CachePathBlankNotifier implements Runnable {
    private final CompatConfigLoader loader;

    CachePathBlankNotifier(CompatConfigLoader loader) {
        this.loader = loader;
    }

    @Override
    public final void run() {
        if (loader.callback != null) {
            loader.callback.onException(new Throwable("prepare " + loader.configName + " config error: cache path is blank!"));
        }
    }
}
