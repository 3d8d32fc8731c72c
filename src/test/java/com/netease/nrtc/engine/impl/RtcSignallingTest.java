/*
 * Tests RtcSignalling, whose messages carry a command tag "c" and a value "v". The listener turns
 * every callback into a text event on one queue, so each test checks the exact order of acks,
 * applied state changes, key-frame requests and sends. Each test starts signalling before it runs
 * and shuts it down afterwards. Outgoing messages are started on the signalling executor, and the
 * tests check how they are resent until every target acks or the retries run out.
 */
package com.netease.nrtc.engine.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Signalling sync by serial, acks, resends, key-frame requests, start and shutdown. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RtcSignallingTest {
    /**
     * Filled from the listener callbacks, which may arrive on another thread, hence a blocking
     * queue read with timeouts.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private RtcSignalling signalling;

    @Before
    public void setUp() {
        // Each callback adds one line, so a test can assert both the values and the order of what
        // signalling reported.
        signalling = new RtcSignalling(new RtcSignalling.SignallingListener() {
            public void onCameraChanged(long uid, boolean cameraOn) {
                events.add("camera " + uid + " " + cameraOn);
            }

            public void onKeyFrameRequested(long uid) {
                events.add("key frame " + uid);
            }

            public void onMuteChanged(long uid, boolean muted) {
                events.add("mute " + uid + " " + muted);
            }

            public void onModeChanged(long uid, int mode) {
                events.add("mode " + uid + " " + mode);
            }

            public void onSend(String message, long uid) {
                events.add("send " + uid + " " + message);
            }
        });
        signalling.start();
    }

    @After
    public void tearDown() {
        signalling.shutdown();
    }

    /**
     * Returns null if no event arrives within 3 s, which makes a missing event fail the equality
     * check.
     */
    private String next() throws InterruptedException {
        return events.poll(3, TimeUnit.SECONDS);
    }

    @Test
    public void syncMessagesAreAckedAndAppliedWhenNewer() throws Exception {
        signalling.dispatchReceived("{\"c\":2,\"v\":{\"serial\":3,\"mute\":true}}", 7);
        // Every sync message is acked first with command 100 carrying the same serial, and only
        // then applied.
        assertEquals("send 7 {\"c\":100,\"v\":{\"serial\":3}}", next());
        assertEquals("mute 7 true", next());
        signalling.dispatchReceived("{\"c\":2,\"v\":{\"serial\":2,\"mute\":false}}", 7);
        // Serial 2 is older than the serial 3 already applied, so it is still acked but its
        // mute=false never reaches the listener.
        assertEquals("send 7 {\"c\":100,\"v\":{\"serial\":2}}", next());
        signalling.dispatchReceived("{\"c\":3,\"v\":{\"serial\":4,\"camera\":true}}", 7);
        assertEquals("send 7 {\"c\":100,\"v\":{\"serial\":4}}", next());
        assertEquals("camera 7 true", next());
        // Command 10 carries mode, camera and mute together; camera stays true, and the test
        // expects events only for mode and mute.
        signalling.dispatchReceived("{\"c\":10,\"v\":{\"serial\":5,\"mode\":2,\"camera\":true,\"mute\":false}}", 7);
        assertEquals("send 7 {\"c\":100,\"v\":{\"serial\":5}}", next());
        assertEquals("mode 7 2", next());
        assertEquals("mute 7 false", next());
        signalling.dispatchReceived("{\"c\":1}", 8);
        // Command 1 is a key-frame request and gets no ack, unlike the sync commands.
        assertEquals("key frame 8", next());
        // After the last event, a further 300 ms pass with nothing queued, so no stray acks or
        // resends are pending.
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));
    }

    /**
     * Builds a mute sync message with a 100 ms timeout and 2 retries left for the given target
     * uids; targetUids is a mutable list, presumably so acks can remove entries.
     */
    private RtcSignalling.SignallingMessage muteMessage(long serial, Long... targets) {
        RtcSignalling.SignallingMessage message = new RtcSignalling.SignallingMessage();
        message.type = RtcSignalling.SignallingCommand.SYNC_AUDIO_MUTE.mTag;
        message.serial = serial;
        message.timeout = 100;
        message.retriesLeft = 2;
        message.syncState = new RtcSignalling.SyncState();
        message.syncState.muted = true;
        message.targetUids = new ArrayList<>(Arrays.asList(targets));
        return message;
    }

    @Test
    public void unackedMessagesAreResentUntilTheRetriesRunOut() throws Exception {
        // sendMessage is called on the signalling executor, as all of these tests do, rather than
        // on the test thread.
        signalling.executor.execute(() -> signalling.sendMessage(muteMessage(9, 5L)));
        for (int i = 0; i < 3; i++) {
            // The first send plus the 2 retries give exactly 3 identical sends of serial 9.
            assertEquals("send 5 {\"c\":2,\"v\":{\"serial\":9,\"mute\":true}}", next());
        }
        // Once the retries are used up, 500 ms pass without any further send.
        assertNull(events.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void anAckFromEveryTargetStopsTheResends() throws Exception {
        signalling.executor.execute(() -> signalling.sendMessage(muteMessage(11, 5L, 6L)));
        // The first send is consumed before the acks from both targets are fed back.
        next();
        signalling.dispatchReceived("{\"c\":100,\"v\":{\"serial\":11}}", 5);
        signalling.dispatchReceived("{\"c\":100,\"v\":{\"serial\":11}}", 6);
        // With both uid 5 and uid 6 acked, no resend follows within 500 ms.
        assertNull(events.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void nothingIsHandledOutsideStartAndShutdown() throws Exception {
        signalling.executor.execute(() -> signalling.sendMessage(muteMessage(12, 5L)));
        next();
        signalling.shutdown();
        // After shutdown, dispatchReceived returns -1 and the key-frame request raises no event.
        assertEquals(-1, signalling.dispatchReceived("{\"c\":1}", 8));
        // The resend still pending for serial 12 is also expected to be dropped by shutdown.
        assertNull(events.poll(500, TimeUnit.MILLISECONDS));
    }
}
