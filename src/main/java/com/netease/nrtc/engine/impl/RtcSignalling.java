/*
 * Runs an acknowledged signalling protocol whose transport is the listener. Outgoing messages are
 * serialized to JSON and passed to onSend; those with a positive timeout are tracked by serial in
 * pendingMessages until every target uid acknowledges or the retries run out. Incoming strings
 * enter through dispatchReceived, which parses, acknowledges and applies them to a per-uid
 * SyncState on the single executor thread. Callbacks fire only for new or changed values. start
 * must run before input is accepted. start and shutdown queue executor tasks that create or cancel
 * the timer and clear both maps.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.base.Trace;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONException;
import org.json.JSONObject;

public final class RtcSignalling {
    /**
     * Single thread named nrtc_signalling that runs parsing, ACK handling, retry decisions and the
     * start and stop tasks in submission order, so syncStates updates never interleave.
     */
    final ExecutorService executor;
    /**
     * Created by SignallingStartTask and cancelled by SignallingStopTask, so it is null until the
     * start task has run.
     */
    Timer timer;
    /**
     * Guarded by this object's monitor; it flips as soon as start or shutdown queues its task,
     * before that task has actually run.
     */
    private boolean running = false;
    private long serialCounter = 0;
    /**
     * Outstanding tracked sends keyed by serial. An entry leaves when all its target uids have
     * acknowledged, when its retry task takes it, or when the start or stop task clears the map.
     */
    ConcurrentHashMap<Long, SignallingTimeoutTask> pendingMessages = new ConcurrentHashMap<>();
    /**
     * Last applied state for each remote uid, used to drop stale serials and to decide whether a
     * callback fires.
     */
    Map<Long, SyncState> syncStates = new ConcurrentHashMap<>();
    /**
     * Set to null by the stop task; after that, sends are no longer forwarded and no state
     * callbacks fire.
     */
    SignallingListener listener;

    /**
     * onSend receives the serialized text and a destination uid, where 0 marks a broadcast; the
     * other callbacks report a remote uid's state changes.
     */
    public interface SignallingListener {
        void onCameraChanged(long uid, boolean cameraOn);

        void onKeyFrameRequested(long uid);

        void onMuteChanged(long uid, boolean muted);

        void onModeChanged(long uid, int mode);

        void onSend(String message, long uid);
    }

    /**
     * Scheduled on the timer by sendMessage. run does no work on the timer thread but queues a
     * SignallingRetryTask on the executor, so retry decisions never race with ACK processing.
     */
    final class SignallingTimeoutTask extends TimerTask {
        SignallingMessage message;

        SignallingTimeoutTask(SignallingMessage message) {
            this.message = message;
        }

        public final void run() {
            executor.execute(new SignallingRetryTask(RtcSignalling.this, message));
        }
    }

    /**
     * A serial of -1 means no value has been applied for that field yet, so the first message for
     * it always counts as a change. A null boxed value means unknown, and SYNC_ALL_STATUS
     * serialization skips it.
     */
    static final class SyncState {
        Boolean cameraOn;
        long cameraSerial = -1;
        Boolean muted;
        long muteSerial = -1;
        Integer mode;
        long modeSerial = -1;
        Boolean recording;
        long recordSerial = -1;
    }

    /**
     * Wire form is {"c": type, "v": {"serial": n, ...}}. timeout is the delay passed to
     * timer.schedule, and 0 means no ack tracking. retriesLeft is the number of resends that
     * remain.
     */
    static final class SignallingMessage {
        boolean broadcast;
        long serial;
        boolean stateful;
        /**
         * Source of the mute, camera, mode and record values that serializeMessage writes;
         * parseMessage fills it from the "v" object.
         */
        SyncState syncState;
        /**
         * For a non-broadcast message only the first entry is the destination; incoming ACKs
         * remove uids from this list.
         */
        List<Long> targetUids;
        int type;
        int timeout;
        int retriesLeft;
    }

    /**
     * Each constant pairs its wire tag, the "c" value, with a resend delay, a resend count and
     * broadcast and stateful flags; key-frame requests and ACKs carry 0 for both delay and count.
     */
    public enum SignallingCommand {
        REQ_VIDEO_KEY_FRAME(1, 0, 0, false, false),
        SYNC_AUDIO_MUTE(2, 300, 5, true, true),
        SYNC_VIDEO_CAMERA(3, 300, 10, true, true),
        SYNC_MODE(4, 300, 10, true, true),
        SYNC_ALL_STATUS(10, 300, 10, false, true),
        ACK(100, 0, 0, false, false);

        public int mTag;
        public int mTimeout;
        public int mRetry;
        public boolean mBroadcast;
        public boolean mStateful;

        private SignallingCommand(int tag, int timeout, int retry, boolean broadcast, boolean stateful) {
            this.mTag = tag;
            this.mTimeout = timeout;
            this.mRetry = retry;
            this.mBroadcast = broadcast;
            this.mStateful = stateful;
        }
    }

    public RtcSignalling(SignallingListener listener) {
        this.listener = listener;
        this.executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            public final Thread newThread(Runnable runnable) {
                return new Thread(runnable, "nrtc_signalling");
            }
        });
    }

    /**
     * Writes the serial plus only the field that belongs to the type. For SYNC_ALL_STATUS every
     * non-null field is written: type 10, serial 7, muted true and the rest null give
     * {"c":10,"v":{"serial":7,"mute":true}}. On JSONException the result is null, and sendMessage
     * passes that to onSend.
     */
    private static String serializeMessage(SignallingMessage message) {
        try {
            JSONObject json = new JSONObject();
            json.put("c", message.type);
            JSONObject dataJson = new JSONObject();
            dataJson.put("serial", message.serial);
            if (message.type == SignallingCommand.SYNC_AUDIO_MUTE.mTag) {
                dataJson.put("mute", message.syncState.muted);
            }
            if (message.type == SignallingCommand.SYNC_VIDEO_CAMERA.mTag) {
                dataJson.put("camera", message.syncState.cameraOn);
            }
            if (message.type == SignallingCommand.SYNC_MODE.mTag) {
                dataJson.put("mode", message.syncState.mode);
            }
            if (message.type == SignallingCommand.SYNC_ALL_STATUS.mTag) {
                if (message.syncState.muted != null) {
                    dataJson.put("mute", message.syncState.muted);
                }
                if (message.syncState.cameraOn != null) {
                    dataJson.put("camera", message.syncState.cameraOn);
                }
                if (message.syncState.mode != null) {
                    dataJson.put("mode", message.syncState.mode);
                }
                if (message.syncState.recording != null) {
                    dataJson.put("record", message.syncState.recording);
                }
            }
            json.put("v", dataJson);
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Never returns null. If the text is not JSON or lacks "c", the result keeps type 0, serial 0
     * and a null syncState. serial defaults to 0 when absent. syncState is attached only when
     * parsing of "v" completes.
     */
    static SignallingMessage parseMessage(String msg) {
        SignallingMessage message = new SignallingMessage();
        try {
            JSONObject json = new JSONObject(msg);
            int type = json.getInt("c");
            message.type = type;
            if (!json.isNull("v")) {
                long serial = 0;
                SyncState syncState = new SyncState();
                JSONObject dataJson = json.getJSONObject("v");
                if (!dataJson.isNull("serial")) {
                    serial = dataJson.getLong("serial");
                }
                if (type == SignallingCommand.SYNC_AUDIO_MUTE.mTag) {
                    syncState.muted = dataJson.getBoolean("mute");
                }
                if (type == SignallingCommand.SYNC_VIDEO_CAMERA.mTag) {
                    syncState.cameraOn = dataJson.getBoolean("camera");
                }
                if (type == SignallingCommand.SYNC_MODE.mTag) {
                    syncState.mode = dataJson.getInt("mode");
                }
                if (type == SignallingCommand.SYNC_ALL_STATUS.mTag) {
                    // For the combined status each field is read separately, so a missing key
                    // leaves only that field null and keeps the others.
                    try {
                        syncState.muted = dataJson.getBoolean("mute");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        syncState.cameraOn = dataJson.getBoolean("camera");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        syncState.mode = dataJson.getInt("mode");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        syncState.recording = dataJson.getBoolean("record");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                message.serial = serial;
                message.syncState = syncState;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Queues the start task at most once per running period; anything queued afterwards runs after
     * it, so it sees the new timer and emptied maps.
     */
    public final synchronized void start() {
        Trace.a("RtcSignalling", "start");
        if (!this.running) {
            this.executor.execute(new SignallingStartTask(this));
            this.running = true;
        }
    }

    /**
     * The stop task is queued before executor.shutdown, which still runs tasks already queued.
     * Earlier dispatches therefore finish before the stop task, and the executor takes no new
     * tasks afterwards.
     */
    public final synchronized void shutdown() {
        Trace.a("RtcSignalling", "shutdown");
        if (this.running) {
            this.executor.execute(new SignallingStopTask(this));
            this.running = false;
            this.executor.shutdown();
            Trace.a("RtcSignalling", "shutdown done");
            return;
        }
        Trace.a("RtcSignalling", "shutdown error, is not running！");
    }

    /**
     * Returns -1 and does nothing when not running; otherwise it returns 0 once the message is
     * queued. Parsing and its effects happen later on the executor, so the return value says
     * nothing about whether msg was valid.
     */
    public final synchronized int dispatchReceived(final String msg, final long uid) {
        if (!this.running) {
            return -1;
        }
        this.executor.execute(new Runnable() {
            public final void run() {
                SignallingMessage message = RtcSignalling.parseMessage(msg);
                // An ACK from uid removes that uid from the pending message's targets. Once none
                // remain the entry is dropped, so when its timer fires the retry task finds
                // nothing and stops resending. ACKs for unknown serials are ignored.
                if (message.type == SignallingCommand.ACK.mTag) {
                    long serial = message.serial;
                    long suid = uid;
                    SignallingTimeoutTask task = pendingMessages.get(serial);
                    if (task != null) {
                        SignallingMessage pendingMsg = task.message;
                        pendingMsg.targetUids.remove(Long.valueOf(suid));
                        if (pendingMsg.targetUids.size() == 0) {
                            pendingMessages.remove(serial);
                        }
                    }
                    return;
                }
                long serial = message.serial;
                long suid = uid;
                // Every other message with a non-negative serial, except key-frame requests, is
                // acknowledged before the serial check below. A duplicate or stale copy is
                // therefore still acked, and the sender stops retrying it.
                if (serial >= 0 && message.type != SignallingCommand.REQ_VIDEO_KEY_FRAME.mTag) {
                    SignallingMessage ackMsg = new SignallingMessage();
                    ackMsg.type = SignallingCommand.ACK.mTag;
                    ackMsg.serial = message.serial;
                    ackMsg.broadcast = false;
                    ackMsg.timeout = 0;
                    ackMsg.retriesLeft = 0;
                    ackMsg.stateful = false;
                    List<Long> targetUids = new ArrayList<>();
                    targetUids.add(suid);
                    ackMsg.targetUids = targetUids;
                    sendMessage(ackMsg);
                }
                if (message.type == SignallingCommand.REQ_VIDEO_KEY_FRAME.mTag) {
                    if (listener != null) {
                        listener.onKeyFrameRequested(suid);
                        return;
                    }
                    return;
                } else if (message.type == SignallingCommand.SYNC_AUDIO_MUTE.mTag) {
                    SyncState syncState = syncStates.get(suid);
                    if (syncState == null) {
                        syncState = new SyncState();
                    }
                    // Only a newer serial is applied. With muteSerial 5 stored, a resent 5 or a
                    // late 4 is acked but ignored. A first value, with stored serial -1, always
                    // fires the callback; later values fire it only when they differ from the
                    // stored one.
                    if (message.serial > syncState.muteSerial) {
                        boolean muteChanged;
                        if (syncState.muteSerial < 0) {
                            muteChanged = true;
                        } else if (syncState.muteSerial < 0 || syncState.muted == message.syncState.muted) {
                            muteChanged = false;
                        } else {
                            muteChanged = true;
                        }
                        syncState.muteSerial = message.serial;
                        syncState.muted = message.syncState.muted;
                        syncStates.put(suid, syncState);
                        if (!(listener == null || !muteChanged)) {
                            listener.onMuteChanged(suid, syncState.muted.booleanValue());
                        }
                        return;
                    }
                    return;
                } else if (message.type == SignallingCommand.SYNC_VIDEO_CAMERA.mTag) {
                    SyncState syncState = syncStates.get(suid);
                    if (syncState == null) {
                        syncState = new SyncState();
                    }
                    // Same serial and change rule as for mute, applied to the camera field.
                    if (message.serial > syncState.cameraSerial) {
                        boolean cameraChanged;
                        if (syncState.cameraSerial < 0) {
                            cameraChanged = true;
                        } else if (syncState.cameraSerial < 0 || syncState.cameraOn == message.syncState.cameraOn) {
                            cameraChanged = false;
                        } else {
                            cameraChanged = true;
                        }
                        syncState.cameraSerial = message.serial;
                        syncState.cameraOn = message.syncState.cameraOn;
                        syncStates.put(suid, syncState);
                        if (!(listener == null || !cameraChanged)) {
                            listener.onCameraChanged(suid, syncState.cameraOn.booleanValue());
                        }
                        return;
                    }
                    return;
                } else if (message.type == SignallingCommand.SYNC_MODE.mTag) {
                    SyncState syncState = syncStates.get(suid);
                    if (syncState == null) {
                        syncState = new SyncState();
                    }
                    // Same serial and change rule, applied to the mode field.
                    if (message.serial > syncState.modeSerial) {
                        boolean modeChanged;
                        if (syncState.modeSerial < 0) {
                            modeChanged = true;
                        } else if (syncState.modeSerial < 0 || syncState.mode.equals(message.syncState.mode)) {
                            modeChanged = false;
                        } else {
                            modeChanged = true;
                        }
                        syncState.modeSerial = message.serial;
                        syncState.mode = message.syncState.mode;
                        syncStates.put(suid, syncState);
                        if (!(listener == null || !modeChanged)) {
                            listener.onModeChanged(suid, syncState.mode.intValue());
                        }
                        return;
                    }
                    return;
                } else if (message.type == SignallingCommand.SYNC_ALL_STATUS.mTag) {
                    SyncState syncState = syncStates.get(suid);
                    if (syncState == null) {
                        syncState = new SyncState();
                    }
                    if (message.syncState.mode != null && message.serial > syncState.modeSerial) {
                        boolean modeChanged;
                        if (syncState.modeSerial < 0) {
                            modeChanged = true;
                        } else if (syncState.modeSerial < 0 || syncState.mode.equals(message.syncState.mode)) {
                            modeChanged = false;
                        } else {
                            modeChanged = true;
                        }
                        syncState.modeSerial = message.serial;
                        syncState.mode = message.syncState.mode;
                        if (!(listener == null || !modeChanged)) {
                            listener.onModeChanged(suid, syncState.mode.intValue());
                        }
                    }
                    if (message.syncState.cameraOn != null && message.serial > syncState.cameraSerial) {
                        boolean cameraChanged;
                        if (syncState.cameraSerial < 0) {
                            cameraChanged = true;
                        } else if (syncState.cameraSerial < 0 || syncState.cameraOn.equals(message.syncState.cameraOn)) {
                            cameraChanged = false;
                        } else {
                            cameraChanged = true;
                        }
                        syncState.cameraSerial = message.serial;
                        syncState.cameraOn = message.syncState.cameraOn;
                        if (!(listener == null || !cameraChanged)) {
                            listener.onCameraChanged(suid, syncState.cameraOn.booleanValue());
                        }
                    }
                    if (message.syncState.muted != null && message.serial > syncState.muteSerial) {
                        boolean muteChanged;
                        if (syncState.muteSerial < 0) {
                            muteChanged = true;
                        } else if (syncState.muteSerial < 0 || syncState.muted.equals(message.syncState.muted)) {
                            muteChanged = false;
                        } else {
                            muteChanged = true;
                        }
                        syncState.muteSerial = message.serial;
                        syncState.muted = message.syncState.muted;
                        if (!(listener == null || !muteChanged)) {
                            listener.onMuteChanged(suid, syncState.muted.booleanValue());
                        }
                    }
                    syncStates.put(suid, syncState);
                    return;
                } else {
                    // Unknown types, including type 0 from unparsable text, are only logged; they
                    // were already acknowledged above if their serial was non-negative.
                    Trace.a("RtcSignalling", "unsupported command ->" + message.type);
                    return;
                }
            }
        });
        return 0;
    }

    /**
     * Ignored when not running. After removal, the next message from this uid counts as a first
     * value and always fires its callback.
     */
    final synchronized void removeSyncState(long uid) {
        if (this.running) {
            this.syncStates.remove(uid);
        }
    }

    /**
     * Resends from SignallingRetryTask come back through here with the same message object, so the
     * serial is registered again with a fresh timeout each time.
     */
    final void sendMessage(SignallingMessage message) {
        if (this.listener != null) {
            // Broadcasts go to destination 0; otherwise the first target uid is used, so a
            // non-broadcast message needs a non-empty targetUids.
            this.listener.onSend(serializeMessage(message), message.broadcast ? 0 : message.targetUids.get(0).longValue());
        }
        // Schedules a resend check timeout ms later, registered under the serial. A later send
        // with the same serial replaces the earlier entry. If the timer is cancelled or absent,
        // the error is logged and no tracking happens.
        if (message.timeout > 0) {
            try {
                SignallingTimeoutTask task = new SignallingTimeoutTask(message);
                this.timer.schedule(task, task.message.timeout);
                this.pendingMessages.put(message.serial, task);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
