// Stand-in for the RTC SDK's engine implementation: holds the state the engine tasks
// (PacketDeliverTask, ResetPendingTask, SetCodeAndFlushTask) read and change, and runs the AV
// session of AVChatManager: camera (Camera1Capturer), microphone (AudioRecordSource), compat
// config (CompatConfigLoader), room join (RoomServerConfig, BitrateLimiter), peer state
// (RtcSignalling) and the quality report (ReportSender).
package com.netease.nrtc.engine.impl;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.http.ServerSettings;
import com.netease.nrtc.compat.CompatInfo;
import com.netease.nrtc.compat.EngineHolder;
import com.netease.nrtc.compat.config.CompatConfig;
import com.netease.nrtc.compat.config.ConfigTask;
import com.netease.nrtc.compat.parser.ConfigParser;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.RtcCompatCallback;
import com.netease.nrtc.net.NetEngine;
import com.netease.nrtc.reporter.QualityReportSection;
import com.netease.nrtc.reporter.RTCStats;
import com.netease.nrtc.reporter.ReportSender;
import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.video.capture.VideoCapturerBase;
import com.netease.nrtc.video.gl.SurfaceTextureHelper;
import com.netease.nrtc.video.impl.QualityLimits;
import com.netease.nrtc.voice.device.AudioSourceBase;
import com.netease.nrtc.voice.device.capture.AudioRecordSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class RtcEngineImpl implements IRtcEngine {
    public static final int STATE_IDLE = 0;
    /** In a room: packets are delivered and net config changes are applied. */
    public static final int STATE_JOINED = 3;
    public static final int MODE_VOIP = 0;

    final AtomicInteger engineState = new AtomicInteger(STATE_IDLE);
    final Object lock = new Object();
    NetEngine netEngine;
    boolean destroyed;
    int audioState;
    int mode = MODE_VOIP;

    final void switchToVoipMode() {
        mode = MODE_VOIP;
    }

    final void updateNetConfig() {
        netEngine.applyConfig(audioState);
    }

    // ---- AV session, for AVChatManager: devices, the room join, signalling with the other
    // ---- members and the quality report on leaving.

    /** What the engine tells its owner; called on engine, camera and audio threads. */
    public interface Listener extends RtcSignalling.SignallingListener {
        void onDeviceEvent(int code, String desc);

        void onFirstLocalFrame();
    }

    /** onDeviceEvent codes. */
    public static final int DEVICE_AUDIO_ERROR = 1;
    public static final int DEVICE_VIDEO_ERROR = 2;
    public static final int DEVICE_CAMERA_SWITCHED = 3;

    /** Capture size of each video quality level 1..QualityLimits.MAX. */
    private static final int[][] QUALITY_SIZES = {{176, 144}, {320, 240}, {480, 360}, {640, 480},
            {960, 540}, {1280, 720}, {1920, 1080}, {1920, 1080}, {1920, 1080}, {1920, 1080}, {1920, 1080}};
    private static final int CAPTURE_FPS = 15;
    private static final int SAMPLE_RATE = 16000;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final BitrateLimiter limiter = new BitrateLimiter();
    private final Map<String, Object> parameters = new HashMap<>();
    private final List<Long> peerUids = new ArrayList<>();
    private final AtomicInteger audioFrames = new AtomicInteger();
    private final AtomicInteger videoFrames = new AtomicInteger();
    private Context context;
    private Listener listener;
    private boolean rtcEnabled;
    private boolean videoEnabled;
    private int qualityStrategy;
    private VideoCapturerBase capturer;
    private boolean capturerReady;
    private SurfaceTextureHelper textureHelper;
    private boolean previewing;
    private boolean audioMuted;
    private boolean videoMuted;
    private boolean cameraAnnounced;
    private AudioRecordSource audioSource;
    private RtcSignalling signalling;
    private RoomServerConfig room;
    private long selfUid;
    private long serial;
    private long joinedAt;

    /** Takes the devices into use and loads the compat config. */
    public synchronized boolean enable(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
        EngineConstants.context = context;
        EngineConstants.appContext = context;
        EngineConstants.appKey = ServerSettings.get("nim.appkey");
        rtcEnabled = true;
        loadCompatConfig();
        return true;
    }

    /** The compat config ("official"): from the cache when fresh, else downloaded, then read again. */
    private void loadCompatConfig() {
        final CompatConfig config = new CompatConfig("official", new ConfigParser());
        final String device = Build.MANUFACTURER + "#" + Build.MODEL;
        ConfigTask.load(ServerSettings.get("rtc.compat.url"), context.getCacheDir().getAbsolutePath(), config, device,
                new RtcCompatCallback() {
                    @Override
                    public void onCached() {
                        EngineHolder.setCompatInfo(new CompatInfo(config));
                    }

                    @Override
                    public void onDownload() {
                        loadCompatConfig();
                    }

                    @Override
                    public void onFailed(int code) {
                        Trace.warn("RtcEngine", "compat config failed: " + code);
                    }

                    @Override
                    public void onException(Throwable e) {
                        Trace.warn("RtcEngine", "compat config error: " + e.getMessage());
                    }
                });
    }

    /** Lets the devices go; a joined room stays joined until leave. */
    public synchronized boolean disable() {
        stopPreview();
        stopAudio();
        if (capturer != null && capturerReady) {
            capturer.onStop();
            capturerReady = false;
        }
        rtcEnabled = false;
        return true;
    }

    public synchronized boolean enableVideo(boolean enable) {
        if (!enable) {
            stopPreview();
        }
        videoEnabled = enable && rtcEnabled;
        return videoEnabled == enable;
    }

    public synchronized boolean setVideoCapturer(VideoCapturerBase capturer) {
        if (previewing) {
            return false;
        }
        if (this.capturer != null && capturerReady) {
            this.capturer.onStop();
        }
        this.capturer = capturer;
        capturerReady = false;
        return true;
    }

    public synchronized boolean setQualityStrategy(int strategy) {
        qualityStrategy = strategy;
        return true;
    }

    /** Role (session_multi_mode_user_role) travels to the peers as the signalling mode. */
    public synchronized void setParameter(String name, Object value) {
        parameters.put(name, value);
        if ("session_multi_mode_user_role".equals(name)) {
            sync(RtcSignalling.SignallingCommand.SYNC_MODE, peerUids);
        }
    }

    /** Starts the camera at the size of the highest quality the room allows. */
    public synchronized boolean startPreview() {
        if (!rtcEnabled || !videoEnabled || capturer == null) {
            return false;
        }
        if (previewing) {
            return true;
        }
        try {
            if (textureHelper == null || textureHelper.quitting) {
                textureHelper = SurfaceTextureHelper.create("nrtc_camera");
            }
            if (!capturerReady) {
                capturer.setObserver(frameObserver);
                capturer.initialize(context, Boolean.TRUE.equals(parameters.get("video_default_front_camera")),
                        textureHelper, cameraEvents, cameraErrors);
                capturer.onStart();
                capturerReady = true;
            }
            int[] size = captureSize();
            capturer.startCapture(size[0], size[1], CAPTURE_FPS);
        } catch (RuntimeException e) {
            listener.onDeviceEvent(DEVICE_VIDEO_ERROR, String.valueOf(e.getMessage()));
            return false;
        }
        previewing = true;
        announceCamera();
        return true;
    }

    public synchronized boolean stopPreview() {
        if (!previewing) {
            return false;
        }
        previewing = false;
        capturer.stopCapture();
        announceCamera();
        return true;
    }

    /** Silences the microphone and tells the peers. */
    public synchronized boolean muteAudio(boolean mute) {
        audioMuted = mute;
        if (audioSource != null) {
            audioSource.setSilence(mute);
        }
        sync(RtcSignalling.SignallingCommand.SYNC_AUDIO_MUTE, peerUids);
        return true;
    }

    public synchronized boolean muteVideo(boolean mute) {
        videoMuted = mute;
        announceCamera();
        return true;
    }

    /**
     * Joins with the room server's answer: its quality limit caps the capture size, signalling
     * starts and the microphone records. Returns the answer's code (200 when joined).
     */
    public synchronized int join(String answer, long uid) {
        RoomServerConfig config;
        try {
            config = new RoomServerConfig(answer);
        } catch (Exception e) {
            Trace.error("RtcEngine", "bad room server answer: " + e);
            return 400;
        }
        if (config.code != 200) {
            return config.code;
        }
        room = config;
        selfUid = uid;
        serial = 0;
        joinedAt = SystemClock.elapsedRealtime();
        audioFrames.set(0);
        videoFrames.set(0);
        limiter.setLimit(config.config.limitVideoQuality);
        engineState.set(STATE_JOINED);
        if (previewing) {
            int[] size = captureSize();
            capturer.changeCaptureFormat(size[0], size[1], CAPTURE_FPS);
        }
        signalling = new RtcSignalling(listener);
        signalling.start();
        startAudio();
        return 200;
    }

    public synchronized long channel() {
        return room == null ? 0 : room.config.channel;
    }

    /** A member joined: it gets this side's whole state. */
    public synchronized void peerJoined(long uid) {
        peerUids.add(uid);
        sync(RtcSignalling.SignallingCommand.SYNC_ALL_STATUS, Collections.singletonList(uid));
    }

    public synchronized void peerLeft(long uid) {
        peerUids.remove(Long.valueOf(uid));
        if (signalling != null) {
            signalling.removeSyncState(uid);
        }
    }

    /** A signalling message relayed from member uid. */
    public synchronized void receive(String message, long uid) {
        if (signalling != null) {
            signalling.dispatchReceived(message, uid);
        }
    }

    /** Leaves the room: sends the quality report (own stats and each peer's last state). */
    public synchronized void leave() {
        final RtcSignalling s = signalling;
        if (s == null) {
            return;
        }
        signalling = null;
        final QualityReportSection section = new QualityReportSection(room.config.channel, selfUid);
        Map<String, Object> tx = new HashMap<>();
        tx.put("duration", SystemClock.elapsedRealtime() - joinedAt);
        tx.put("audio_frames", audioFrames.get());
        tx.put("video_frames", videoFrames.get());
        tx.put("quality", limiter.clampToLimit(QualityLimits.MAX));
        tx.put("strategy", qualityStrategy);
        section.mainStats = new RTCStats("tx", tx);
        final Context ctx = context;
        s.executor.execute(() -> {
            for (Map.Entry<Long, RtcSignalling.SyncState> e : s.syncStates.entrySet()) {
                Map<String, Object> rx = new HashMap<>();
                rx.put("uid", e.getKey());
                rx.put("mute", e.getValue().muted);
                rx.put("camera", e.getValue().cameraOn);
                rx.put("mode", e.getValue().mode);
                section.rxStats.add(new RTCStats("rx", rx));
            }
            main.post(() -> new ReportSender().send(ctx, section));
        });
        s.shutdown();
        engineState.set(STATE_IDLE);
        stopAudio();
        peerUids.clear();
        cameraAnnounced = false;
        room = null;
    }

    private int[] captureSize() {
        return QUALITY_SIZES[limiter.clampToLimit(QualityLimits.MAX) - 1];
    }

    private void startAudio() {
        if (!rtcEnabled || audioSource != null) {
            return;
        }
        audioSource = new AudioRecordSource(context, audioSink, audioEvents);
        audioSource.setSilence(audioMuted);
        audioSource.startRecording(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE, 1);
    }

    private void stopAudio() {
        if (audioSource != null) {
            audioSource.stopRecording();
            audioSource = null;
        }
    }

    /** Tells the peers when the camera's picture goes on or off. */
    private void announceCamera() {
        boolean on = previewing && !videoMuted;
        if (on != cameraAnnounced && signalling != null) {
            cameraAnnounced = on;
            sync(RtcSignalling.SignallingCommand.SYNC_VIDEO_CAMERA, peerUids);
        }
    }

    /** Sends this side's state as command to targets (all of them when the command broadcasts). */
    private void sync(RtcSignalling.SignallingCommand command, List<Long> targets) {
        final RtcSignalling s = signalling;
        if (s == null || targets.isEmpty()) {
            return;
        }
        RtcSignalling.SyncState state = new RtcSignalling.SyncState();
        state.muted = audioMuted;
        state.cameraOn = cameraAnnounced;
        state.recording = false;
        Object role = parameters.get("session_multi_mode_user_role");
        state.mode = role instanceof Integer ? (Integer) role : 0;
        final RtcSignalling.SignallingMessage m = new RtcSignalling.SignallingMessage();
        m.type = command.mTag;
        m.serial = serial++;
        m.broadcast = command.mBroadcast;
        m.stateful = command.mStateful;
        m.syncState = state;
        m.targetUids = new ArrayList<>(targets);
        m.timeout = command.mTimeout;
        m.retriesLeft = command.mRetry;
        s.executor.execute(() -> s.sendMessage(m));
    }

    private final IVideoCapturer.VideoCapturerObserver frameObserver = new IVideoCapturer.VideoCapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
            Trace.info("RtcEngine", "capturer started: " + success);
        }

        @Override
        public void onCapturerStopped() {
            Trace.info("RtcEngine", "capturer stopped");
        }

        @Override
        public void onByteBufferFrameCaptured(byte[] data, int size, int width, int height, int rotation, int fps,
                                              int format, long timestampMs, boolean frontFacing) {
            videoFrames.incrementAndGet();
        }

        @Override
        public void onTextureFrameCaptured(int width, int height, int oesTextureId, float[] transformMatrix,
                                           int rotation, int fps, long timestampMs, boolean frontFacing) {
            videoFrames.incrementAndGet();
            textureHelper.returnTextureFrame();
        }
    };

    private final VideoCapturerBase.CapturerEventListener cameraEvents = new VideoCapturerBase.CapturerEventListener() {
        @Override
        public void onCameraOpening(String cameraId) {
            Trace.info("RtcEngine", "camera opening " + cameraId);
        }

        @Override
        public void onFirstFrameAvailable() {
            listener.onFirstLocalFrame();
        }

        @Override
        public void onCaptureFrameRate(int fps) {
            Trace.debug("RtcEngine", "capture fps " + fps);
        }

        @Override
        public void onCameraError(String error) {
            listener.onDeviceEvent(DEVICE_VIDEO_ERROR, error);
        }

        @Override
        public void onCameraClosed() {
            Trace.info("RtcEngine", "camera closed");
        }
    };

    private final VideoCapturerBase.CapturerErrorListener cameraErrors = new VideoCapturerBase.CapturerErrorListener() {
        @Override
        public void onCameraSwitchDone(boolean frontFacing) {
            listener.onDeviceEvent(DEVICE_CAMERA_SWITCHED, frontFacing ? "front" : "back");
        }

        @Override
        public void onCameraSwitchError(String error) {
            listener.onDeviceEvent(DEVICE_VIDEO_ERROR, error);
        }
    };

    private final AudioSourceBase.AudioDataSink audioSink = (data, size, sampleRate, channelCount) -> audioFrames.incrementAndGet();

    private final AudioSourceBase.AudioSourceListener audioEvents = new AudioSourceBase.AudioSourceListener() {
        @Override
        public void onRecordStarting() {
        }

        @Override
        public void onRecordStarted() {
            Trace.info("RtcEngine", "microphone recording");
        }

        @Override
        public void onRecordStopped() {
            Trace.info("RtcEngine", "microphone stopped");
        }

        @Override
        public void onRecordError(String error) {
            listener.onDeviceEvent(DEVICE_AUDIO_ERROR, error);
        }

        @Override
        public void onRecordStalled(String error) {
            listener.onDeviceEvent(DEVICE_AUDIO_ERROR, error);
        }
    };
}
