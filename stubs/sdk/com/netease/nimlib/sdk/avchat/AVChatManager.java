// Stand-in for the AV SDK's entry point (com.netease.nimlib.sdk.avchat.AVChatManager):
// multi-member rooms through the IM stand-in (ops av.create, av.join, av.leave, av.signal; events
// av.joined, av.left, av.signal) and the media through the engine stand-in RtcEngineImpl.
package com.netease.nimlib.sdk.avchat;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.SdkState;
import com.netease.nimlib.link.ImLink;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatCameraCapturer;
import com.netease.nimlib.sdk.avchat.model.AVChatChannelInfo;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatParameters;
import com.netease.nimlib.sdk.avchat.model.AVChatSurfaceViewRenderer;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.engine.impl.RtcEngineImpl;
import com.netease.nrtc.video.capture.VideoCapturerBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Observers hear, on the main thread: onJoinedChannel after an own join, onUserJoined /
 * onUserLeave for the other members, onFirstVideoFrameRendered once a member's camera is on and a
 * renderer is set up for it (own preview: its first camera frame), onDeviceEvent for camera and
 * microphone errors.
 */
public class AVChatManager implements RtcEngineImpl.Listener {
    private static final AVChatManager instance = new AVChatManager();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final RtcEngineImpl engine = new RtcEngineImpl();
    private final List<AVChatStateObserver> observers = new ArrayList<>();
    /** Other members of the joined room: account → uid, and back. */
    private final Map<String, Long> peers = new HashMap<>();
    private final Map<Long, String> accounts = new HashMap<>();
    private final Set<String> camerasOn = new HashSet<>();
    private final Map<String, AVChatSurfaceViewRenderer> remoteRenderers = new HashMap<>();
    private final Set<String> rendered = new HashSet<>();
    private AVChatSurfaceViewRenderer localRenderer;
    private ImLink listening;
    private volatile String room;
    /** The room being joined, and its events that come before the join reply. */
    private String joining;
    private final List<JSONObject> early = new ArrayList<>();

    public static AVChatManager getInstance() {
        return instance;
    }

    public void createRoom(final String roomName, String extraMessage, final AVChatCallback<AVChatChannelInfo> callback) {
        JSONObject body = new JSONObject();
        body.put("name", roomName);
        body.put("ext", extraMessage);
        call("av.create", body, callback, data -> callback.onSuccess(new AVChatChannelInfo(roomName)));
    }

    /** Joins the room; the reply carries the room server's answer, which the engine takes on. */
    public void joinRoom2(final String roomName, AVChatType chatType, final AVChatCallback<AVChatData> callback) {
        JSONObject body = new JSONObject();
        body.put("name", roomName);
        joining = roomName;
        early.clear();
        call("av.join", body, callback, data -> {
            joining = null;
            int code = engine.join(data.getString("answer"), data.getLongValue("uid"));
            if (code != 200) {
                callback.onFailed(code);
                for (AVChatStateObserver o : new ArrayList<>(observers)) {
                    o.onJoinedChannel(code, null, null, 0);
                }
                return;
            }
            room = roomName;
            callback.onSuccess(new AVChatData(engine.channel(), ImLink.get().account()));
            for (AVChatStateObserver o : new ArrayList<>(observers)) {
                o.onJoinedChannel(200, null, null, 0);
            }
            JSONArray members = data.getJSONArray("members");
            for (int i = 0; i < members.size(); i++) {
                JSONObject m = members.getJSONObject(i);
                peerJoined(m.getString("account"), m.getLongValue("uid"));
            }
            for (JSONObject event : new ArrayList<>(early)) {
                onRoomEvent(event);
            }
            early.clear();
        });
    }

    /** Leaves the room: the engine sends its quality report, the others hear onUserLeave. */
    public void leaveRoom2(String roomName, final AVChatCallback<Void> callback) {
        if (roomName.equals(room)) {
            engine.leave();
            room = null;
            peers.clear();
            accounts.clear();
            camerasOn.clear();
            rendered.clear();
            remoteRenderers.clear();
        }
        JSONObject body = new JSONObject();
        body.put("name", roomName);
        call("av.leave", body, callback, data -> callback.onSuccess(null));
    }

    public boolean enableRtc() {
        return engine.enable(SdkState.getContext(), this);
    }

    public boolean disableRtc() {
        return engine.disable();
    }

    public boolean enableVideo() {
        return engine.enableVideo(true);
    }

    public boolean disableVideo() {
        return engine.enableVideo(false);
    }

    public boolean setupVideoCapturer(AVChatCameraCapturer capturer) {
        return capturer instanceof VideoCapturerBase && engine.setVideoCapturer((VideoCapturerBase) capturer);
    }

    public boolean setVideoQualityStrategy(int strategy) {
        return engine.setQualityStrategy(strategy);
    }

    public void setParameters(AVChatParameters parameters) {
        for (Map.Entry<AVChatParameters.Key<?>, Object> e : parameters.values().entrySet()) {
            engine.setParameter(e.getKey().name, e.getValue());
        }
    }

    public <T> void setParameter(AVChatParameters.Key<T> key, T value) {
        engine.setParameter(key.name, value);
    }

    public boolean startVideoPreview() {
        return engine.startPreview();
    }

    public boolean stopVideoPreview() {
        return engine.stopPreview();
    }

    public boolean muteLocalAudio(boolean mute) {
        return engine.muteAudio(mute);
    }

    public boolean muteLocalVideo(boolean mute) {
        return engine.muteVideo(mute);
    }

    /** A null renderer detaches the own video from its view. */
    public boolean setupLocalVideoRender(AVChatSurfaceViewRenderer renderer, boolean mirror, int scalingType) {
        // In this stub, mirror and scalingType are ignored and the renderer is only stored for the
        // first-frame callback; the SDK's own local render setup draws the preview into the view
        // with that mirroring and scaling.
        localRenderer = renderer;
        return true;
    }

    /** A null renderer detaches account's video from its view. */
    public boolean setupRemoteVideoRender(String account, AVChatSurfaceViewRenderer renderer, boolean mirror, int scalingType) {
        if (!peers.containsKey(account)) {
            return false;
        }
        if (renderer == null) {
            remoteRenderers.remove(account);
            rendered.remove(account);
            return true;
        }
        // As with the local view, this stub ignores mirror and scalingType and draws nothing into
        // the renderer; it only records the view so that onFirstVideoFrameRendered can fire,
        // whereas the SDK renders the member's video into it.
        remoteRenderers.put(account, renderer);
        showVideo(account);
        return true;
    }

    public void observeAVChatState(AVChatStateObserver observer, boolean register) {
        observers.remove(observer);
        if (register) {
            observers.add(observer);
        }
    }

    private interface Success {
        void run(JSONObject data);
    }

    /** Sends op to the IM stand-in and answers callback (main thread) from the reply. */
    private void call(String op, JSONObject body, final AVChatCallback<?> callback, final Success success) {
        ImLink link = ImLink.get();
        if (link == null || link.account() == null) {
            main.post(() -> callback.onFailed(415));
            return;
        }
        if (listening != link) {
            listening = link;
            link.onEvent("av.", this::onRoomEvent);
        }
        link.call(op, body, (code, data, error) -> {
            if (error != null) {
                callback.onException(error);
            } else if (code != 200) {
                callback.onFailed(code);
            } else {
                success.run(data);
            }
        });
    }

    private void onRoomEvent(JSONObject event) {
        if (joining != null && joining.equals(event.getString("name"))) {
            early.add(event);
            return;
        }
        if (room == null || !room.equals(event.getString("name"))) {
            return;
        }
        switch (event.getString("type")) {
            case "av.joined":
                peerJoined(event.getString("account"), event.getLongValue("uid"));
                break;
            case "av.left":
                String account = event.getString("account");
                Long uid = peers.remove(account);
                if (uid != null) {
                    accounts.remove(uid);
                    camerasOn.remove(account);
                    rendered.remove(account);
                    remoteRenderers.remove(account);
                    engine.peerLeft(uid);
                    for (AVChatStateObserver o : new ArrayList<>(observers)) {
                        o.onUserLeave(account, event.getIntValue("event"));
                    }
                }
                break;
            case "av.signal":
                engine.receive(event.getString("msg"), event.getLongValue("from"));
                break;
            default:
                break;
        }
    }

    private void peerJoined(String account, long uid) {
        peers.put(account, uid);
        accounts.put(uid, account);
        engine.peerJoined(uid);
        for (AVChatStateObserver o : new ArrayList<>(observers)) {
            o.onUserJoined(account);
        }
    }

    /** Tells the observers once that account's video shows: its camera is on and it has a view. */
    private void showVideo(String account) {
        if (camerasOn.contains(account) && remoteRenderers.containsKey(account) && rendered.add(account)) {
            for (AVChatStateObserver o : new ArrayList<>(observers)) {
                o.onFirstVideoFrameRendered(account);
            }
        }
    }

    // ---- RtcEngineImpl.Listener: signalling and device events, called on engine threads ----

    @Override
    public void onSend(String message, long uid) {
        String name = room;
        ImLink link = ImLink.get();
        if (name == null || message == null || link == null) {
            return;
        }
        JSONObject body = new JSONObject();
        body.put("name", name);
        body.put("to", uid);
        body.put("msg", message);
        link.call("av.signal", body, (code, data, error) -> {
            if (code != 200) {
                Trace.warn("AVChatManager", "signal not relayed: " + code + " " + error);
            }
        });
    }

    @Override
    public void onCameraChanged(final long uid, final boolean cameraOn) {
        main.post(() -> {
            String account = accounts.get(uid);
            if (account == null) {
                return;
            }
            if (cameraOn) {
                camerasOn.add(account);
                showVideo(account);
            } else {
                camerasOn.remove(account);
                rendered.remove(account);
            }
        });
    }

    @Override
    public void onMuteChanged(long uid, boolean muted) {
        Trace.info("AVChatManager", "peer " + uid + (muted ? " muted" : " unmuted"));
    }

    @Override
    public void onModeChanged(long uid, int mode) {
        Trace.info("AVChatManager", "peer " + uid + " role " + mode);
    }

    @Override
    public void onKeyFrameRequested(long uid) {
        Trace.info("AVChatManager", "key frame requested by " + uid);
    }

    @Override
    public void onDeviceEvent(final int code, final String desc) {
        main.post(() -> {
            for (AVChatStateObserver o : new ArrayList<>(observers)) {
                o.onDeviceEvent(code, desc);
            }
        });
    }

    @Override
    public void onFirstLocalFrame() {
        main.post(() -> {
            String self = ImLink.get() == null ? null : ImLink.get().account();
            if (localRenderer != null && self != null) {
                for (AVChatStateObserver o : new ArrayList<>(observers)) {
                    o.onFirstVideoFrameRendered(self);
                }
            }
        });
    }
}
