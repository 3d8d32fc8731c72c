// Stand-in for the RTC SDK's focus area state: the camera that metering areas go to, the screen
// context they are mapped from, the last touched rectangle and a focus callback that logs.
package com.netease.nrtc.video.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;

import com.netease.nrtc.base.Trace;

@SuppressWarnings("deprecation")
final class FocusAreaManager {
    final String tag = "FocusAreaManager";
    Context context;
    Camera camera;
    Rect focusRect;
    Camera.AutoFocusCallback focusCallback = (success, focusedCamera) -> Trace.info(tag, "auto focus -> " + success);

    FocusAreaManager(Context context) {
        this.context = context;
    }

    /** Clamps a camera area coordinate to [-1000, 1000]. */
    static int clamp(int value) {
        return Math.max(-1000, Math.min(1000, value));
    }

    void release() {
        camera = null;
        context = null;
        focusRect = null;
    }
}
