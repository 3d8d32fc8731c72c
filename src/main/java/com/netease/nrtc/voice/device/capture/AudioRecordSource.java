/*
 * Captures 16-bit PCM microphone audio with android.media.AudioRecord and pushes it to an
 * AudioDataSink in fixed 10 ms chunks. startRecording calls initRecorder, which sizes the buffers,
 * builds the AudioRecord, attaches a routing listener and sets up platform AEC/NS/AGC. It then
 * starts the recorder, spawns a CaptureThread that reads in a loop, and schedules a watchdog on
 * the ThreadUtils handler. The capture thread counts full buffers in a shared FrameCounter; the
 * watchdog reads and resets that count and reports a stall through the listener. stopRecording
 * cancels the watchdog, stops and joins the thread, releases the effects and clears recorder and
 * sink, while the capture thread releases its AudioRecord itself when its loop ends.
 */
package com.netease.nrtc.voice.device.capture;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioRouting;
import android.media.MicrophoneInfo;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.SdkVersion;
import com.netease.nrtc.base.Permissions;
import com.netease.nrtc.base.thread.ThreadUtils;
import com.netease.nrtc.voice.device.AudioDeviceProbe;
import com.netease.nrtc.voice.device.AudioEffectSupport;
import com.netease.nrtc.voice.device.AudioSourceBase;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * readData returns a fixed code instead of filling data, so audio leaves this class only through
 * dataSink.onAudioData, called from the capture thread.
 */
public final class AudioRecordSource extends AudioSourceBase {
    private static final String TAG = "AudioSource";
    private static final String EFFECTS_TAG = "AudioEffectsHardware";
    /**
     * 100 buffers per second means each read holds 10 ms of audio, that is sampleRate / 100
     * frames, for example 480 frames at 48000 Hz.
     */
    private static final int BUFFERS_PER_SECOND = 100;
    /**
     * Freeze threshold of 6000 ms. The watchdog compares idleChecks * 2000 against it with a
     * strict greater-than, so 3 empty checks (6000) do not fire and the 4th (8000) does.
     */
    private final static long TIMEOUT_RECORD_FREEZE = 3 * 2000;
    private final static long TIMEOUT_RECORDER_CHECK = 2000;

    private final class CaptureThread extends Thread {
        /**
         * Volatile so that a stopCapture call from another thread is seen by the loop in run.
         */
        private volatile boolean running = true;

        CaptureThread(String name) {
            super(name);
        }

        // Main recording loop.
        @Override
        public void run() {
            // Urgent audio priority helps the loop keep pace with the 10 ms read cadence.
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            // Local copy, because stopRecording sets the recorder field to null while this thread
            // may still be reading. The loop and the final release both use this copy.
            final AudioRecord audioRecord = recorder;
            Trace.info(TAG, "run audio capture thread " + ThreadUtils.currentThreadInfo());

            // If the recorder is not recording, this thread reports the error and releases its
            // copy, but the recorder field of the source is left as it is.
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                Trace.error(TAG, " audio record thread exit, audio recording state error!");
                reportRuntimeError("audio record state error");
                audioRecord.release();
                return;
            }

            // Audio device.
            if (SdkVersion.isAtLeast(Build.VERSION_CODES.M)) {
                final AudioDeviceInfo device = audioRecord.getRoutedDevice();
                if (device != null) {
                    Trace.info(TAG, "Routed device: " + AudioDeviceProbe.deviceToString(device));
                }
            }
            // Microphone
            if (SdkVersion.isAtLeast(Build.VERSION_CODES.P)) {
                try {
                    final List<MicrophoneInfo> microphones = recorder.getActiveMicrophones();
                    Trace.info(TAG, "Active Microphone: ");
                    for (MicrophoneInfo microphone : microphones) {
                        Trace.info(TAG, "  " + AudioDeviceProbe.microphoneToString(microphone));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            while (running) {
                // Blocking read of one full buffer. A short read is dropped and the loop reads
                // again. Only ERROR_INVALID_OPERATION ends the loop; other negative codes keep it
                // running.
                final int byteCount = audioRecord.read(captureBuffer, 0, captureBuffer.length);
                if (byteCount == captureBuffer.length) {
                    // Deliver recorded data to the consumer.
                    final long timestamp = SystemClock.elapsedRealtime();
                    // When silenceEnabled is set, the captured bytes are overwritten with
                    // silenceBuffer, which is a freshly allocated array and therefore all zeros.
                    // The sink still gets frames at the normal rate, and the watchdog still counts
                    // them.
                    if (silenceEnabled) {
                        System.arraycopy(silenceBuffer, 0, captureBuffer, 0, captureBuffer.length);
                    }
                    // stopRecording sets dataSink to null, so each frame checks it before
                    // delivery.
                    if (dataSink != null) {
                        dataSink.onAudioData(captureBuffer, byteCount, audioRecord.getSampleRate(), audioRecord.getChannelCount());
                    }
                    // Counts full buffers for freezeWatchdog, which reads and zeroes this count on
                    // every check.
                    counter.count++;
                } else if (byteCount == AudioRecord.ERROR_INVALID_OPERATION) {
                    running = false;
                    reportRuntimeError("audio record read data error");
                }
            }

            // The AudioRecord is released here because stopRecording only drops its reference to
            // it.
            try {
                audioRecord.release();
                Trace.error(TAG, "AudioRecord.release done.");
            } catch (IllegalStateException | NullPointerException e) {
                Trace.error(TAG, "AudioRecord.release failed: " + e.getMessage());
            }
        }

        // Stops the capture thread.
        final void stopCapture() {
            Trace.info(TAG, "stop audio capture thread!");
            running = false;
        }
    }

    /**
     * Mutable holder, so the capture thread and the anonymous watchdog share a single count.
     */
    private final static class FrameCounter {
        int count = 0;
    }

    private Context context;
    private AudioRecord recorder;
    private AudioEffects effects;
    private CaptureThread thread;
    private AudioDataSink dataSink;
    /**
     * Keeps the sink given to the constructor, so startRecording can restore dataSink after
     * stopRecording has set it to null.
     */
    private final AudioDataSink configuredSink;
    private AudioSourceListener listener;
    private AudioRouting.OnRoutingChangedListener routingListener;

    private FrameCounter counter = new FrameCounter();
    // Reports a freeze when no frames were captured for several consecutive checks.
    private final Runnable freezeWatchdog = new Runnable() {
        // Lives as long as this source, across restarts, and is set back to zero only when a check
        // sees frames.
        private int idleChecks = 0;

        @Override
        public void run() {
            // The count is read and zeroed together, so each check covers only the frames captured
            // since the previous check.
            final int count = counter.count;
            counter.count = 0;

            if (count == 0) {
                ++idleChecks;
                if (idleChecks * TIMEOUT_RECORDER_CHECK > TIMEOUT_RECORD_FREEZE) {
                    // Returns without reposting, so checking stops after a freeze is reported
                    // until the next startRecording schedules it again.
                    reportRecorderFreeze("Recorder freezed.");
                    return;
                }
            } else {
                idleChecks = 0;
            }

            // Reposts itself, giving one check every 2000 ms while frames keep arriving or the
            // threshold is not yet passed.
            ThreadUtils.postDelayed(this, TIMEOUT_RECORDER_CHECK);

        }
    };

    private byte[] captureBuffer;
    private byte[] silenceBuffer;
    private ByteBuffer directBuffer;

    public AudioRecordSource(Context context, AudioDataSink dataSink, AudioSourceListener listener) {
        Trace.info(TAG, "Audio source use RtcAudioRecorder");
        this.context = context;
        this.dataSink = dataSink;
        this.configuredSink = dataSink;
        this.listener = listener;
        // Below API 16 effects stays null, which skips all effect setup in initRecorder and all
        // effect release in stopRecording.
        if (!SdkVersion.isAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
            Trace.error(EFFECTS_TAG, "API level 16 or higher is required!");
            effects = null;
        } else {
            effects = new AudioEffects();
        }
    }

    @Override
    public int readData(byte[] data, int sampleRate, int format, int channel, int pcmDataSize, boolean resetPlatformAEC) {
        // Returns -700 without touching data.
        return -700;
    }


    @Override
    public boolean startRecording(int audioSource, int sampleRateInHz, int channelCount) {
        Trace.info(TAG, "startRecording");
        // Starting again while a recorder exists is treated as success. recorder stays non-null
        // from a successful start until stopRecording().
        if (recorder != null) {
            Trace.error(TAG, "audio recorder is already running");
            return true;
        }

        // A leftover thread without a recorder is told to stop but not joined. Its reference is
        // replaced by the new thread further down.
        if (thread != null) {
            thread.stopCapture();
            Trace.error(TAG, "audio thread is already running");
        }

        // onRecordStarting fires before init, so every failure after this point is reported
        // through onRecordError.
        if (listener != null) {
            listener.onRecordStarting();
        }
        dataSink = configuredSink;

        // initRecorder returns framesPerBuffer on success and -1 on failure. A sample rate below
        // 100 gives 0 frames, which also counts as failure. For example, 48000 Hz returns 480.
        int initResult = initRecorder(audioSource, sampleRateInHz, channelCount);
        if (initResult <= 0) {
            Trace.error(TAG, "Init recording error: init audio recorder error");
            AudioDeviceProbe.logAudioState(TAG);
            if (listener != null) {
                listener.onRecordError("init audio recorder error");
            }
            return false;
        }

        try {
            // On failure the routing listener is removed first, because removeRoutingListener does
            // nothing once releaseRecorder has set recorder to null.
            recorder.startRecording();
        } catch (IllegalStateException e) {
            Trace.error(TAG, "AudioRecord.startRecording failed: " + e.getMessage());
            reportStartError("start audio recorder error");
            removeRoutingListener();
            releaseRecorder();
            return false;
        }

        if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            Trace.error(TAG, "audio recoding state error");
            reportStartError("audio recoding state error");
            removeRoutingListener();
            releaseRecorder();
            return false;
        }

        // The thread starts only after the recording state is confirmed, because its run method
        // exits at once for any other state.
        thread = new CaptureThread("nrtc_audio_source");
        thread.start();

        if (listener != null) {
            listener.onRecordStarted();
        }

        // First watchdog check runs 2000 ms after start.
        ThreadUtils.postDelayed(freezeWatchdog, TIMEOUT_RECORDER_CHECK);
        return true;
    }

    @Override
    public void stopRecording() {
        Trace.info(TAG, "stopRecording");

        // The watchdog is cancelled first, so no stall is reported while teardown halts the frame
        // flow.
        ThreadUtils.getHandler().removeCallbacks(freezeWatchdog);

        // Done while recorder is still set, since removal needs the recorder reference.
        removeRoutingListener();
        Trace.info(TAG, "stop release audio listener done");

        if (thread != null) {
            thread.stopCapture();
            // Waits up to 2000 ms. On timeout the reference is dropped anyway, and the thread
            // releases its recorder whenever its read returns.
            if (!ThreadUtils.joinUninterruptibly(thread, 2000)) {
                Trace.error(TAG, "Join of AudioRecordJavaThread timed out");
                AudioDeviceProbe.logAudioState(TAG);
            }
            thread = null;
        }
        Trace.info(TAG, "stop audioThread done");

        // Instances are released and set to null, so the next initRecorder does not take the
        // "can't be modified while recording" branch for a stale effect.
        if (effects != null) {
            Trace.info(EFFECTS_TAG, "release");
            if (effects.aec != null) {
                effects.aec.release();
                effects.aec = null;
            }
            if (effects.ns != null) {
                effects.ns.release();
                effects.ns = null;
            }
            if (effects.agc != null) {
                effects.agc.release();
                effects.agc = null;
            }
        }
        Trace.info(TAG, "stop hardwareEffects done");

        // Only the reference is dropped here; CaptureThread.run releases the AudioRecord after its
        // loop ends.
        recorder = null;
        // After a join timeout, any frame still read by the old thread finds a null sink and is
        // not delivered.
        dataSink = null;

        if (listener != null) {
            listener.onRecordStopped();
        }
    }

    @SuppressLint("NewApi")
    private int initRecorder(int audioSource, int sampleRateInHz, int channelCount) {
        Trace.info(TAG, "AudioRecord(audioSource=" + audioSource + ", sampleRate=" + sampleRateInHz + ", channels=" + channelCount + ")");
        if (!Permissions.hasRecordAudioPermission(context)) {
            Trace.error(TAG, "No audio record permission!!");
            return -1;
        }

        // Re-initializing without stopRecording first releases the previous recorder and its
        // routing listener.
        if (recorder != null) {
            removeRoutingListener();
            releaseRecorder();
            Trace.warn(TAG, "InitRecording called twice without StopRecording()");
        }

        // capture buffer
        final int bytesPerFrame = channelCount * (Short.SIZE / Byte.SIZE);
        final int framesPerBuffer = sampleRateInHz / BUFFERS_PER_SECOND;
        captureBuffer = new byte[bytesPerFrame * framesPerBuffer];
        directBuffer = ByteBuffer.allocateDirect(bytesPerFrame * framesPerBuffer);
        Trace.debug(TAG, "byteBuffer.capacity: " + directBuffer.capacity());
        // directBuffer has the same capacity as captureBuffer, so the silence copy in the capture
        // loop covers exactly one buffer.
        silenceBuffer = new byte[directBuffer.capacity()];

        // audio record instance
        final int chanConfig = (channelCount == 1 ?
                AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO);
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRateInHz, chanConfig, AudioFormat.ENCODING_PCM_16BIT);
        if (minBufferSize == AudioRecord.ERROR || minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
            Trace.error(TAG, "AudioRecord get mini buffer failed: " + minBufferSize);
            return -1;
        }

        Trace.debug(TAG, "AudioRecord default mini buffer: " + minBufferSize);
        // At least twice the platform minimum and never smaller than one read. For example, a
        // minimum of 3840 with a 1920-byte buffer gives 7680.
        final int bufferSizeInBytes = Math.max(2 * minBufferSize, captureBuffer.length);
        Trace.debug(TAG, "bufferSizeInBytes: " + minBufferSize);

        try {
            // The Builder is used on API 23 and above, and the legacy constructor below that.
            if (SdkVersion.isAtLeast(Build.VERSION_CODES.M)) {
                recorder = new AudioRecord.Builder()
                        .setAudioSource(audioSource)
                        .setAudioFormat(new AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(sampleRateInHz)
                                .setChannelMask(chanConfig)
                                .build())
                        .setBufferSizeInBytes(bufferSizeInBytes)
                        .build();
            } else {
                recorder = new AudioRecord(audioSource, sampleRateInHz, chanConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes);
            }
        } catch (IllegalArgumentException | UnsupportedOperationException e) {
            removeRoutingListener();
            releaseRecorder();
            Trace.error(TAG, e.getMessage());
            return -1;
        }

        // check state
        if (recorder == null || recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            Trace.error(TAG, "Failed to create a new AudioRecord instance");
            removeRoutingListener();
            releaseRecorder();
            return -1;
        }

        // Attached on API 24 and above; removeRoutingListener detaches it.
        if (SdkVersion.isAtLeast(Build.VERSION_CODES.N)) {
            routingListener = new AudioRoutingListener(TAG);
            recorder.addOnRoutingChangedListener(routingListener, null);
        }

        // effects
        if (effects != null) {
            // For each effect, an unsupported platform forces the flag to false. If an instance
            // from an earlier session still exists and the requested value differs, the old flag
            // is kept; otherwise the requested value is stored.
            final boolean useAec = AudioEffectSupport.useHardwareAec();
            Trace.debug(EFFECTS_TAG, "setAEC(" + useAec + ")");
            if (!AudioEffectSupport.isAecSupported()) {
                Trace.error(EFFECTS_TAG, "Platform AEC is not supported");
                effects.aecEnabled = false;
            } else if (effects.aec != null && useAec != effects.aecEnabled) {
                Trace.error(EFFECTS_TAG, "Platform AEC state can't be modified while recording");
            } else {
                effects.aecEnabled = useAec;
            }

            final boolean useNs = AudioEffectSupport.useHardwareNs();
            Trace.debug(EFFECTS_TAG, "setNS(" + useNs + ")");
            if (!AudioEffectSupport.isNsSupported()) {
                Trace.error(EFFECTS_TAG, "Platform NS is not supported");
                effects.nsEnabled = false;
            } else if (effects.ns != null && useNs != effects.nsEnabled) {
                Trace.error(EFFECTS_TAG, "Platform NS state can't be modified while recording");
            } else {
                effects.nsEnabled = useNs;
            }

            final boolean useAgc = AudioEffectSupport.useHardwareAgc();
            Trace.debug(EFFECTS_TAG, "setAGC(" + useAgc + ")");
            if (!AudioEffectSupport.isAgcSupported()) {
                Trace.error(EFFECTS_TAG, "Platform AGC is not supported");
                effects.agcEnabled = false;
            } else if (effects.agc != null && useAgc != effects.agcEnabled) {
                Trace.error(EFFECTS_TAG, "Platform AGC state can't be modified while recording");
            } else {
                effects.agcEnabled = useAgc;
            }

            // All three effects bind to this recorder's audio session; a create call that returns
            // null is logged and skipped.
            final int audioSessionId = recorder.getAudioSessionId();
            Trace.debug(EFFECTS_TAG, "enable(audioSession=" + audioSessionId + ")");
            if (AudioEffectSupport.isAecAvailable()) {
                effects.aec = AcousticEchoCanceler.create(audioSessionId);
                if (effects.aec != null) {
                    final boolean wasEnabled = effects.aec.getEnabled();
                    // The effect is enabled only if it was both requested and reported as
                    // supported.
                    final boolean enable = effects.aecEnabled && AudioEffectSupport.isAecSupported();
                    // A non-zero result from setEnabled is logged only and does not fail
                    // initialization.
                    if (effects.aec.setEnabled(enable) != 0) {
                        Trace.error(EFFECTS_TAG, "Failed to set the AcousticEchoCanceler state");
                    }
                    Trace.info(EFFECTS_TAG, "AcousticEchoCanceler: was " + (wasEnabled ? "enabled" : "disabled")
                            + ", enable: " + enable
                            + ", is now: " + (effects.aec.getEnabled() ? "enabled" : "disabled"));
                } else {
                    Trace.error(EFFECTS_TAG, "Failed to create the AcousticEchoCanceler instance");
                }
            }
            if (AudioEffectSupport.isNsAvailable()) {
                effects.ns = NoiseSuppressor.create(audioSessionId);
                if (effects.ns != null) {
                    final boolean wasEnabled = effects.ns.getEnabled();
                    final boolean enable = effects.nsEnabled && AudioEffectSupport.isNsSupported();
                    if (effects.ns.setEnabled(enable) != 0) {
                        Trace.error(EFFECTS_TAG, "Failed to set the NoiseSuppressor state");
                    }
                    Trace.info(EFFECTS_TAG, "NoiseSuppressor: was " + (wasEnabled ? "enabled" : "disabled")
                            + ", enable: " + enable
                            + ", is now: " + (effects.ns.getEnabled() ? "enabled" : "disabled"));
                } else {
                    Trace.error(EFFECTS_TAG, "Failed to create the NoiseSuppressor instance");
                }
            }
            if (AudioEffectSupport.isAgcAvailable()) {
                effects.agc = AutomaticGainControl.create(audioSessionId);
                if (effects.agc != null) {
                    final boolean wasEnabled = effects.agc.getEnabled();
                    final boolean enable = effects.agcEnabled && AudioEffectSupport.isAgcSupported();
                    if (effects.agc.setEnabled(enable) != 0) {
                        Trace.error(EFFECTS_TAG, "Failed to set the AutomaticGainControl state");
                    }
                    Trace.info(EFFECTS_TAG, "AutomaticGainControl: was " + (wasEnabled ? "enabled" : "disabled")
                            + ", enable: " + enable
                            + ", is now: " + (effects.agc.getEnabled() ? "enabled" : "disabled"));
                } else {
                    Trace.error(EFFECTS_TAG, "Failed to create the AutomaticGainControl instance");
                }
            }
        }

        Trace.info(TAG, "Session ID: " + recorder.getAudioSessionId() +
                ", channels: " + recorder.getChannelCount() +
                ", sample rate: " + recorder.getSampleRate());
        try {
            if (SdkVersion.isAtLeast(Build.VERSION_CODES.M)) {
                Trace.info(TAG, "Buffer size in frames: " + recorder.getBufferSizeInFrames());
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        // The caller treats any value above zero as success.
        return framesPerBuffer;
    }

    @SuppressLint("NewApi")
    private void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    @SuppressLint("NewApi")
    private void removeRoutingListener() {
        if (recorder != null && SdkVersion.isAtLeast(Build.VERSION_CODES.M)) {
            if (routingListener != null) {
                recorder.removeOnRoutingChangedListener(routingListener);
                routingListener = null;
            }
        }
    }

    /**
     * Used for failures inside startRecording, on the caller's thread.
     */
    private void reportStartError(String error) {
        Trace.error(TAG, "Start recording error: " + error);
        AudioDeviceProbe.logAudioState(TAG);
        if (listener != null) {
            listener.onRecordError(error);
        }
    }

    /**
     * A freeze goes to onRecordStalled rather than onRecordError and is called from the handler
     * thread that runs the watchdog.
     */
    private void reportRecorderFreeze(String error) {
        Trace.error(TAG, "Run-time recording error: " + error);
        AudioDeviceProbe.logAudioState(TAG);
        if (listener != null) {
            listener.onRecordStalled(error);
        }
    }

    /**
     * Called from the capture thread, so the listener's onRecordError runs on that thread in this
     * case.
     */
    private void reportRuntimeError(String error) {
        Trace.error(TAG, "Run-time recording error: " + error);
        AudioDeviceProbe.logAudioState(TAG);
        if (listener != null) {
            listener.onRecordError(error);
        }
    }
}
