package com.netease.nrtc.engine.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.netease.nrtc.net.NetEngine;
import com.netease.nrtc.net.net_config;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.RtcServers;
import standin.TestServers;

/** The room server's answer and command, the bitrate limit; the engine tasks. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RoomServerTest {
    private static RtcServers servers;

    @BeforeClass
    public static void startServers() throws Exception {
        servers = RtcServers.start(TestServers.properties());
    }

    @AfterClass
    public static void stopServers() {
        servers.stop();
    }

    @Test
    public void configParsesAJoinAnswer() {
        // The answer carries two TURN groups, one of them empty, plus proxy, detect, log-trace,
        // grey-release and token entries under "ips", and net, sdk and quality settings under
        // "config".
        RoomServerConfig parsed = new RoomServerConfig("{\"code\":200,\"cid\":42,\"token\":\"t\",\"source\":3,"
                + "\"ips\":{\"turnaddrs\":[[\"a:1\",\"b:2\"],[]],\"proxyaddrs\":[\"p:3\"],\"detectTurnAddrs\":[\"d:4\"],"
                + "\"logtrace\":{\"url\":\"u\"},\"grey\":true,\"token\":\"rt\"},"
                + "\"config\":{\"net\":{\"p2p\":true,\"record\":true},\"sdk\":{\"gpl\":true},\"quality_level_limit\":5}}");
        assertEquals(42, parsed.config.channel);
        assertEquals(3, parsed.config.appKeyChannel);
        assertArrayEquals("t".getBytes(), parsed.config.encryptToken);
        // Only the non-empty TURN group is expected to survive; the empty [] group is left out of
        // the parsed list.
        assertEquals(Arrays.asList(Arrays.asList("a:1", "b:2")), parsed.config.turn);
        assertEquals(Arrays.asList("p:3"), parsed.config.proxy);
        assertEquals(Arrays.asList("d:4"), parsed.config.detect);
        assertEquals("u", parsed.config.logTrace.get("url"));
        // recordEnabled sits on the parsed answer itself, while the other three flags sit on its
        // config.
        assertTrue(parsed.config.grayReleased && parsed.config.p2p && parsed.config.gpl && parsed.recordEnabled);
        assertEquals("rt", parsed.config.roomServerToken);
        // A quality_level_limit of 5 in the answer is expected to come out as a limitVideoQuality
        // of 6.
        assertEquals(6, parsed.config.limitVideoQuality);
    }

    @Test
    public void configKeepsOnlyTheDescriptionOfAFailureAndRejectsEmpty() {
        RoomServerConfig failed = new RoomServerConfig("{\"code\":404,\"desc\":\"no room\"}");
        assertEquals(404, failed.code);
        assertEquals("no room", failed.description);
        // A failed answer keeps its code and description, but the config is left at its defaults,
        // so the channel stays 0.
        assertEquals(0, failed.config.channel);
        try {
            new RoomServerConfig("");
            throw new AssertionError("empty answer accepted");
        } catch (IllegalArgumentException expected) {
            // An empty string is rejected outright with IllegalArgumentException rather than
            // parsed as a failure.
            assertEquals("config json is empty!", expected.getMessage());
        }
    }

    @Test
    public void clientSendsTheRoomCommandWithItsToken() throws Exception {
        BlockingQueue<String> results = new LinkedBlockingQueue<>();
        // The room command is asynchronous; its callback result is joined as "code message" and
        // taken from the queue, waiting at most 5 s.
        RoomServerClient.sendRoomCommand(7, 42, RtcServers.roomToken(42), 9, (code, msg) -> results.add(code + " " + msg));
        assertEquals("200 success", results.poll(5, TimeUnit.SECONDS));
        // A token made for cid 43 but sent with cid 42 is expected to be refused with 401.
        RoomServerClient.sendRoomCommand(7, 42, RtcServers.roomToken(43), 9, (code, msg) -> results.add(code + " " + msg));
        assertEquals("401 invalid token", results.poll(5, TimeUnit.SECONDS));
        RoomServerClient.setRoomServerUrl("ftp://elsewhere");
        RoomServerClient.sendRoomCommand(7, 43, RtcServers.roomToken(43), 9, (code, msg) -> results.add(code + " " + msg));
        assertEquals("200 success", results.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void bitrateLimiterFollowsTheServerLimit() {
        BitrateLimiter limiter = new BitrateLimiter();
        // Before any server limit is set, a request of 20 is expected to be clamped to 11.
        assertEquals(11, limiter.clampToLimit(20));
        limiter.setLimit(new RoomServerConfig("{\"code\":200,\"cid\":1,\"token\":\"t\",\"ips\":{\"turnaddrs\":[[\"a\"]]},"
                + "\"config\":{\"quality_level_limit\":4}}").config.limitVideoQuality);
        // With quality_level_limit 4 in the answer, 20 is clamped to 4, while 3 lies under the
        // limit and passes through unchanged.
        assertEquals(4, limiter.clampToLimit(20));
        assertEquals(3, limiter.clampToLimit(3));
    }

    @Test
    public void engineTasksActOnlyInAJoinedEngine() {
        RtcEngineImpl engine = new RtcEngineImpl();
        engine.netEngine = new NetEngine(new net_config());
        // Both tasks run while the engine is not yet joined, so neither is expected to touch the
        // net engine or the audio state.
        new PacketDeliverTask(engine, 5).run();
        new SetCodeAndFlushTask(engine, 2).run();
        assertEquals(0, engine.netEngine.deliveredPackets.get());
        assertEquals(0, engine.audioState);
        // Once engineState is STATE_JOINED, the same tasks are expected to reach the net engine:
        // packet 5 is delivered and audio state 2 is written to its config.
        engine.engineState.set(RtcEngineImpl.STATE_JOINED);
        new PacketDeliverTask(engine, 5).run();
        new SetCodeAndFlushTask(engine, 2).run();
        assertEquals(5, engine.netEngine.lastPacket);
        assertEquals(2, engine.netEngine.config.audioState);
        engine.destroyed = true;
        engine.mode = 1;
        // ResetPendingTask is expected to clear destroyed and put mode back to MODE_VOIP, whatever
        // the state was before.
        new ResetPendingTask(engine).run();
        assertFalse(engine.destroyed);
        assertEquals(RtcEngineImpl.MODE_VOIP, engine.mode);
    }
}
