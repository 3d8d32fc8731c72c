/*
 * Tests AudioRecordSource on Robolectric's shadow AudioRecord, with a scripted microphone in place
 * of real input. Each test grants the record permission, gathers listener events as text and
 * copies each delivered frame into a queue. Tests cover normal capture, silencing and restart,
 * failures at start, a read error, and a microphone that never fills its buffer, which must be
 * reported as stalled exactly once.
 */
package com.netease.nrtc.voice.device.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.netease.nrtc.base.thread.ThreadUtils;
import com.netease.nrtc.voice.device.AudioSourceBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Microphone capture with AudioRecordSource on Robolectric's shadow AudioRecord. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AudioRecordSourceTest {
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
    private Application app;
    private AudioRecordSource source;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Each frame is copied to its reported size, because the data buffer may be reused for the
        // next read.
        source = new AudioRecordSource(app, (data, size, sampleRate, channels) -> frames.add(Arrays.copyOf(data, size)),
                new AudioSourceBase.AudioSourceListener() {
                    public void onRecordStarting() {
                        events.add("starting");
                    }

                    public void onRecordStarted() {
                        events.add("started");
                    }

                    public void onRecordStopped() {
                        events.add("stopped");
                    }

                    public void onRecordError(String error) {
                        events.add("error " + error);
                    }

                    public void onRecordStalled(String error) {
                        events.add("stalled " + error);
                    }
                });
    }

    @After
    public void tearDown() {
        source.stopRecording();
        // The scripted source is static shadow state, so it is cleared to keep it out of the next
        // test.
        ShadowAudioRecord.clearSource();
    }

    /** A microphone giving 10 ms of the byte 7 every 5 ms, or `result` without data. */
    private static void microphone(int result) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                Arrays.fill(data, offset, offset + size, (byte) 7);
                // 0 means a full read of size bytes; any other value is returned as it is, such as
                // an error code or a short count.
                return result == 0 ? size : result;
            }
        });
    }

    private String next() throws InterruptedException {
        return events.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void recordsSilencesAndStops() throws Exception {
        microphone(0);
        assertTrue(source.startRecording(MediaRecorder.AudioSource.MIC, 16000, 1));
        assertEquals("starting", next());
        assertEquals("started", next());
        byte[] frame = frames.poll(5, TimeUnit.SECONDS);
        // 320 bytes is 10 ms at 16000 Hz mono with two bytes per sample.
        assertEquals(320, frame.length);
        assertEquals(7, frame[0]);
        source.setSilence(true);
        // Frames already captured before silence took effect are dropped twice, once now and once
        // after 50 ms, so the next frame is expected to be silenced to 0.
        frames.clear();
        Thread.sleep(50);
        frames.clear();
        assertEquals(0, frames.poll(5, TimeUnit.SECONDS)[0]);
        source.stopRecording();
        assertEquals("stopped", next());
        // Silence is cleared before restarting, and the new capture is expected to deliver the
        // microphone's 7 again.
        source.setSilence(false);
        frames.clear();
        assertTrue(source.startRecording(MediaRecorder.AudioSource.MIC, 16000, 1));
        assertEquals(7, frames.poll(5, TimeUnit.SECONDS)[0]);
    }

    @Test
    public void startFailuresAreErrors() throws Exception {
        microphone(0);
        // A 50 Hz sample rate fails when the recorder is initialized, so start returns false after
        // "starting".
        assertFalse(source.startRecording(MediaRecorder.AudioSource.MIC, 50, 1));
        assertEquals("starting", next());
        assertEquals("error init audio recorder error", next());
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        assertFalse(source.startRecording(MediaRecorder.AudioSource.MIC, 16000, 1));
        // The "starting" event from the permission-denied attempt is dropped.
        next();
        assertEquals("error init audio recorder error", next());
    }

    @Test
    public void aReadErrorEndsTheCapture() throws Exception {
        microphone(AudioRecord.ERROR_INVALID_OPERATION);
        assertTrue(source.startRecording(MediaRecorder.AudioSource.MIC, 16000, 1));
        next();
        next();
        // The two next() calls dropped "starting" and "started"; a read returning
        // ERROR_INVALID_OPERATION ends capture with a read error.
        assertEquals("error audio record read data error", next());
    }

    @Test
    public void aMicrophoneWithoutDataIsReportedStalledOnce() throws Exception {
        // Every read returns 1 byte, never a full frame.
        microphone(1);
        assertTrue(source.startRecording(MediaRecorder.AudioSource.MIC, 16000, 1));
        next();
        next();
        for (int i = 0; i < 6; i++) {
            // Six steps of 2 s of fake time on the ThreadUtils looper, 12 s in all, are expected
            // to trigger the stall check.
            shadowOf(ThreadUtils.getHandler().getLooper()).idleFor(Duration.ofSeconds(2));
        }
        assertEquals("stalled Recorder freezed.", next());
        // No second stalled report follows, even though the microphone is still starved.
        assertEquals(null, events.poll(200, TimeUnit.MILLISECONDS));
    }
}
