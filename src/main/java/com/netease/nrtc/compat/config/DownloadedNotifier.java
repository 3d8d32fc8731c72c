/*
 * Posted after a new config has been downloaded and written to the cache file; calls onDownload if
 * a callback is set.
 */
package com.netease.nrtc.compat.config;

final class DownloadedNotifier implements Runnable {
    private final CompatConfigLoader loader;

    DownloadedNotifier(CompatConfigLoader loader) {
        this.loader = loader;
    }

    @Override
    public final void run() {
        if (loader.callback != null) {
            loader.callback.onDownload();
        }
    }
}
