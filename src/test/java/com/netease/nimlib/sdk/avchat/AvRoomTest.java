package com.netease.nimlib.sdk.avchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.misavel.mobile_meeting.nim.action.AVChatAction;
import com.misavel.mobile_meeting.nim.callback.Callback;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallbackWrapper;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.avchat.model.AVChatChannelInfo;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatSurfaceViewRenderer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;
import standin.TestServers;
import standin.Wire;

/** Meetings through AVChatAction/AVChatManager (amy) against the stand-in, with bob on the wire. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AvRoomTest {
    private StandInServer server;
    private Wire wire;
    private String bob;
    private final List<String> seen = new ArrayList<>();
    private final List<Object> results = new ArrayList<>();

    private final AVChatStateObserver observer = new AVChatStateObserver() {
        public void onDeviceEvent(int code, String desc) {
        }

        public void onFirstVideoFrameRendered(String account) {
            seen.add("video " + account);
        }

        public void onJoinedChannel(int code, String audioFile, String videoFile, int elapsed) {
            seen.add("joined " + code);
        }

        public void onUserJoined(String account) {
            seen.add("in " + account);
        }

        public void onUserLeave(String account, int event) {
            seen.add("out " + account);
        }
    };

    private <T> Callback<T> record() {
        return new Callback<T>() {
            public void onSuccess(T param) {
                results.add(param);
            }

            public void onFailed(int code) {
                results.add(code);
            }

            public void onException(Throwable exception) {
                results.add(exception);
            }
        };
    }

    @After
    public void tearDown() {
        AVChatManager.getInstance().observeAVChatState(observer, false);
        if (server != null) {
            NIMClient.getService(AuthService.class).logout();
            server.stop();
        }
    }

    /** Bob's next av.signal whose message has command c. */
    private JSONObject bobSignal(int c) throws Exception {
        for (int i = 0; i < 10; i++) {
            JSONArray events = wire.im("events", bob, "{}").getJSONObject("data").getJSONArray("events");
            for (int j = 0; j < events.size(); j++) {
                JSONObject e = events.getJSONObject(j);
                if ("av.signal".equals(e.getString("type")) && JSON.parseObject(e.getString("msg")).getIntValue("c") == c) {
                    return JSON.parseObject(e.getString("msg")).getJSONObject("v");
                }
            }
        }
        throw new AssertionError("no signal " + c);
    }

    @Test
    public void meetingJoinsPeersSignallingAndReport() throws Exception {
        server = StandInServer.start(TestServers.properties());
        wire = new Wire(TestServers.properties());
        String token = wire.create("amy");
        bob = wire.login("bob", wire.create("bob"));
        NIMClient.init(RuntimeEnvironment.getApplication());
        NIMClient.getService(AuthService.class).login(new LoginInfo("amy", token))
                .setCallback(new RequestCallbackWrapper<LoginInfo>() {
                    public void onResult(int code, LoginInfo result, Throwable exception) {
                        results.add(code);
                    }
                });
        Wire.await(() -> results.size() == 1);
        results.clear();
        AVChatManager av = AVChatManager.getInstance();
        av.observeAVChatState(observer, true);
        String room = "room-" + System.nanoTime();

        AVChatAction.getInstance().createRoom(room, "", record());
        Wire.await(() -> results.size() == 1);
        AVChatAction.getInstance().createRoom(room, "", record());
        Wire.await(() -> results.size() == 2);
        assertEquals(room, ((AVChatChannelInfo) results.get(0)).getChannelName());
        assertEquals(417, results.get(1));

        AVChatAction.getInstance().enableRTC();
        AVChatAction.getInstance().joinRoom("no-" + room, record());
        Wire.await(() -> results.size() == 3);
        assertEquals(404, results.get(2));
        AVChatAction.getInstance().joinRoom(room, record());
        Wire.await(() -> results.size() == 4);
        assertEquals("[joined 200]", seen.toString());

        JSONObject bobJoin = wire.im("av.join", bob, "{\"name\":\"" + room + "\"}").getJSONObject("data");
        JSONObject answer = JSON.parseObject(bobJoin.getString("answer"));
        assertEquals(answer.getLongValue("cid"), ((AVChatData) results.get(3)).getChatId());
        long amyUid = bobJoin.getJSONArray("members").getJSONObject(0).getLongValue("uid");
        Wire.await(() -> seen.contains("in bob"));
        assertTrue(bobSignal(10).containsKey("mute"));

        av.muteLocalAudio(true);
        assertEquals(Boolean.TRUE, bobSignal(2).getBoolean("mute"));

        wire.im("av.signal", bob, "{\"name\":\"" + room + "\",\"to\":" + amyUid
                + ",\"msg\":\"{\\\"c\\\":3,\\\"v\\\":{\\\"serial\\\":0,\\\"camera\\\":true}}\"}");
        av.setupRemoteVideoRender("bob", new AVChatSurfaceViewRenderer(RuntimeEnvironment.getApplication()), false, 1);
        Wire.await(() -> seen.contains("video bob"));
        assertEquals(0, bobSignal(100).getLongValue("serial"));

        String cat = wire.login("cat", wire.create("cat"));
        wire.im("av.join", cat, "{\"name\":\"" + room + "\"}");
        wire.im("av.leave", cat, "{\"name\":\"" + room + "\"}");
        Wire.await(() -> seen.contains("out cat"));
        assertEquals("[joined 200, in bob, video bob, in cat, out cat]", seen.toString());

        AVChatAction.getInstance().leaveRoom(room);
        Wire.await(() -> !server.rtc.reports().isEmpty());
        JSONObject quality = server.rtc.reports().get(0).getJSONObject("quality");
        assertEquals(answer.getLongValue("cid"), quality.getLongValue("cid"));
        assertEquals(answer.getJSONObject("config").getIntValue("quality_level_limit"),
                quality.getJSONObject("tx").getIntValue("quality"));
        JSONObject bobState = quality.getJSONArray("rx").getJSONObject(0);
        assertEquals(Boolean.TRUE, bobState.getBoolean("camera"));
    }
}
