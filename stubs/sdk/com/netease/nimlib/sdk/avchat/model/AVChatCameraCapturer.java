// Stand-in for the AV SDK's camera capturer type (com.netease.nimlib.sdk.avchat.model): the
// engine's video capturer as the app holds it; AVChatVideoCapturerFactory hands out the engine's
// Camera1Capturer, whose base VideoCapturerBase implements this.
package com.netease.nimlib.sdk.avchat.model;

import com.netease.nrtc.sdk.video.IVideoCapturer;

public interface AVChatCameraCapturer extends IVideoCapturer {
    /** Switches to the next camera; 0 when the switch was taken on. */
    int switchCamera();
}
