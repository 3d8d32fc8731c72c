/*
 * Callback interface with four outcome notifications: cached, downloaded, failed with a code, or
 * exception.
 */
package com.netease.nrtc.engine.rawapi;

public interface RtcCompatCallback {
    public void onCached();

    public void onDownload();

    public void onFailed(int code);

    public void onException(Throwable e);
}
