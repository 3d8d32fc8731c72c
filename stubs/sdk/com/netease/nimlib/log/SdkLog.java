// Stand-in for the IM SDK (stubs/sdk): the SDK's log, written to logcat.
package com.netease.nimlib.log;

import android.util.Log;

public final class SdkLog {
    private SdkLog() {
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }
}
