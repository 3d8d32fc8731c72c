// Stand-in for the AV SDK's capturer factory (com.netease.nimlib.sdk.avchat.model): makes
// the engine's Camera1 capturer.
package com.netease.nimlib.sdk.avchat.model;

import com.netease.nrtc.video.camera.Camera1Capturer;

public class AVChatVideoCapturerFactory {
    public static AVChatCameraCapturer createCameraCapturer() {
        return new Camera1Capturer();
    }
}
