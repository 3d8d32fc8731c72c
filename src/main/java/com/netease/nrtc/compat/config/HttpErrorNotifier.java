/*
 * Posted for any HTTP status other than 200 or 304; passes that status code to the callback's
 * onFailed, if a callback is set.
 */
package com.netease.nrtc.compat.config;

final class HttpErrorNotifier implements Runnable {
    private final CompatConfigLoader loader;
    private final int responseCode;

    HttpErrorNotifier(CompatConfigLoader loader, int responseCode) {
        this.loader = loader;
        this.responseCode = responseCode;
    }

    @Override
    public final void run() {
        if (loader.callback != null) {
            loader.callback.onFailed(responseCode);
        }
    }
}
