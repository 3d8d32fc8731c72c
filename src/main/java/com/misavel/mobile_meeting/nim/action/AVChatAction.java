/*
 * Wraps the NIM AVChat manager for multi-party video rooms. It creates, joins and leaves rooms,
 * and switches the RTC engine and video on and off. It also attaches render views for the local
 * user or for remote accounts, and switches cameras. One camera capturer is created in the
 * singleton constructor; enableRTC installs it and switchCamera acts on it. setViewRenderer and
 * disSurfaceView choose the local or remote path by comparing the account with the one stored in
 * PreferencesUtil. leaveRoom shuts RTC down before it asks to leave.
 */
package com.misavel.mobile_meeting.nim.action;

import com.netease.nimlib.sdk.avchat.AVChatCallback;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatCameraCapturer;
import com.netease.nimlib.sdk.avchat.model.AVChatChannelInfo;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatParameters;
import com.netease.nimlib.sdk.avchat.model.AVChatSurfaceViewRenderer;
import com.netease.nimlib.sdk.avchat.model.AVChatVideoCapturerFactory;
import com.misavel.mobile_meeting.nim.callback.Callback;
import com.misavel.mobile_meeting.utils.LogUtil.KLog;
import com.misavel.mobile_meeting.utils.PreferencesUtil;

public class AVChatAction {
    private AVChatCameraCapturer cameraCapturer;
    /**
     * Holder idiom: the instance and its capturer are built on the first getInstance call, with
     * thread safety from class initialization.
     */
    private static class AVChatActionHolder {
        static final AVChatAction instance = new AVChatAction();
    }

    public static AVChatAction getInstance() { return AVChatActionHolder.instance; }

    private AVChatAction() {
        if (cameraCapturer == null) {
            cameraCapturer = AVChatVideoCapturerFactory.createCameraCapturer();
        }
    }

    /**
     创建房间
     */
    public void createRoom(String roomName, String extension, final Callback<AVChatChannelInfo> callback) {

        AVChatManager.getInstance().createRoom(roomName, extension, new AVChatCallback<AVChatChannelInfo>() {
            @Override
            public void onSuccess(AVChatChannelInfo channelInfo) {
                KLog.i("create room success");
                callback.onSuccess(channelInfo);
            }

            @Override
            public void onFailed(int code) {
                KLog.e("create room failed,code=" + code);
                callback.onFailed(code);
            }

            @Override
            public void onException(Throwable exception) {
                KLog.e("create room exception ==>> " + exception.getMessage());
                callback.onException(exception);
            }
        });
    }

    /**
     加入房间
     @param roomName 房间名
     */
    public void joinRoom(final String roomName, final Callback<AVChatData> callback) {
        // Joins as a video session; unlike createRoom, a null callback is allowed and only the log
        // is written.
        AVChatManager.getInstance().joinRoom2(roomName, AVChatType.VIDEO, new AVChatCallback<AVChatData>() {
            @Override
            public void onSuccess(AVChatData avChatData) {
                KLog.i("join room success,roomName =" + roomName + ",session=" + avChatData.getAccount());
                if (callback != null) callback.onSuccess(avChatData);
            }

            @Override
            public void onFailed(int code) {
                KLog.e("join room failed,code=" + code);
                if (callback != null) callback.onFailed(code);
            }

            @Override
            public void onException(Throwable exception) {
                KLog.e("join room exception ==>> " + exception.getMessage());
                if (callback != null) callback.onException(exception);
            }
        });
    }
    /**
     离开房间
     @param roomName 房间名
     */
    public void leaveRoom(final String roomName) {

        // RTC and preview are stopped before the leave request, so media stops even if the leave
        // fails; outcomes are only logged, never reported to the caller.
        disableRTC();
        AVChatManager.getInstance().leaveRoom2(roomName, new AVChatCallback<Void>() {
            @Override
            public void onSuccess(Void param) {
                KLog.i("leave room success,roomName =" + roomName);
            }

            @Override
            public void onFailed(int code) {
                KLog.e("leave room failed,code=" + code);
            }

            @Override
            public void onException(Throwable exception) {
                KLog.e("leave room exception ==>> " + exception.getMessage());
            }
        });
    }

    /**
     启动rtc
     */
    public void enableRTC() {
        // String concatenation runs the four calls left to right, so RTC is enabled before video,
        // the capturer and the quality strategy; their return values are logged joined by "、".
        KLog.i("enable ==> " + AVChatManager.getInstance().enableRtc() + "、"
                + AVChatManager.getInstance().enableVideo() + "、"
                + AVChatManager.getInstance().setupVideoCapturer(cameraCapturer) + "、"
                + AVChatManager.getInstance().setVideoQualityStrategy(3));

        // Parameters are applied after the engine and capturer are set up within the same call.
        AVChatParameters avChatParameters = new AVChatParameters();
        avChatParameters.set(AVChatParameters.KEY_VIDEO_DEFAULT_FRONT_CAMERA, true);
        avChatParameters.set(AVChatParameters.KEY_VIDEO_LOCAL_PREVIEW_MIRROR, false);
        avChatParameters.set(AVChatParameters.KEY_VIDEO_TRANSPORT_MIRROR, false);
        avChatParameters.set(AVChatParameters.KEY_VIDEO_FIXED_CROP_RATIO, 0);
        avChatParameters.set(AVChatParameters.KEY_SESSION_MULTI_MODE_USER_ROLE, 1);// 设置角色
        AVChatManager.getInstance().setParameters(avChatParameters);
    }

    /**
     关闭rtc
     */
    public void disableRTC() {
        // All three steps share one try, so an exception in an earlier step skips the later ones
        // and is only printed.
        try {
            AVChatManager.getInstance().stopVideoPreview();
            AVChatManager.getInstance().disableVideo();
            AVChatManager.getInstance().disableRtc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     设置本地或远端画面
     */
    public void setViewRenderer(final String account, AVChatSurfaceViewRenderer surfaceViewRenderer, boolean muteAudio) {
        try {
            // A null account throws inside the try and ends in the log line below.
            if (account.equals(PreferencesUtil.getInstance().getUserAccount())) {

                // For the local user the mute flag applies to audio, video is always unmuted, and
                // the preview is started.
                AVChatManager.getInstance().muteLocalAudio(muteAudio);
                AVChatManager.getInstance().muteLocalVideo(false);
                boolean setLocal = AVChatManager.getInstance().setupLocalVideoRender(surfaceViewRenderer, false, 1);
                boolean start = AVChatManager.getInstance().startVideoPreview();//开启预览

                // isSuccess is true only when both binding the renderer and starting the preview
                // returned true.
                KLog.i("setupLocalVideoRender account = " + account +",isSuccess = " + (setLocal && start));

            } else {
                boolean setRemote = AVChatManager.getInstance().setupRemoteVideoRender(account, surfaceViewRenderer, false, 1);
                KLog.i("setupRemoteVideoRender account = " + account +",isSuccess = " + setRemote);
            }
        } catch (Exception e) {
            KLog.e("设置账号 " + account + " 的远程画面异常： " + e.getMessage());
        }
    }

    /**
     移出本地或远端画面
     */
    public void disSurfaceView(String account) {
        try {
            if (account.equals(PreferencesUtil.getInstance().getUserAccount())) {
                // Passing a null renderer detaches the current view for that account.
                AVChatManager.getInstance().setupLocalVideoRender(null, false, 0);
            } else {
                AVChatManager.getInstance().setupRemoteVideoRender(account, null, false, 0);
            }
        } catch (Exception e) {
            KLog.e("移出账号 " + account + " 的远程画面异常： " + e.getMessage());
        }
    }

    /**
     切换摄像头
     */
    public void switchCamera() {
        // The capturer's return value 0 is treated as success; any other value is logged as
        // failure.
        KLog.i(cameraCapturer.switchCamera() == 0 ? "switch camera success" : "switch camera failed");
    }
}
