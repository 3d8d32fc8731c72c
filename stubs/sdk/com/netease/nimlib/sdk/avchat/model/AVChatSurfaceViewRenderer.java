// Stand-in for the AV SDK's video view (com.netease.nimlib.sdk.avchat.model): a plain
// SurfaceView that layouts inflate and AVChatManager binds to a local or remote video stream.
package com.netease.nimlib.sdk.avchat.model;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class AVChatSurfaceViewRenderer extends SurfaceView {
    public AVChatSurfaceViewRenderer(Context context) {
        super(context);
    }

    public AVChatSurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
