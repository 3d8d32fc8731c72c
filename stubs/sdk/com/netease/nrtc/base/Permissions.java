// Stand-in for the RTC SDK's permission check.
package com.netease.nrtc.base;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

public final class Permissions {
    private Permissions() {
    }

    public static boolean hasRecordAudioPermission(Context context) {
        return context != null && context.checkPermission(Manifest.permission.RECORD_AUDIO,
                Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }
}
