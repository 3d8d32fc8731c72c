package com.netease.nimlib.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.friend.FriendService;
import com.netease.nimlib.sdk.friend.constant.VerifyType;
import com.netease.nimlib.sdk.friend.model.AddFriendData;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.attachment.NotificationAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.NotificationType;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.IMMessage;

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

/** Two sessions (this SDK as amy, the wire as bob) see each other's friends, messages and notifications. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TwoClientTest {
    private StandInServer server;
    private Wire wire;
    private String bob;

    @After
    public void tearDown() {
        NIMClient.getService(AuthService.class).logout();
        if (server != null) {
            server.stop();
        }
    }

    private void login(String token) throws Exception {
        int[] code = {0};
        NIMClient.getService(AuthService.class).login(new LoginInfo("amy", token))
                .setCallback(new RequestCallbackWrapper<LoginInfo>() {
                    @Override
                    public void onResult(int c, LoginInfo result, Throwable exception) {
                        code[0] = c;
                    }
                });
        Wire.await(() -> code[0] != 0);
        assertEquals(200, code[0]);
    }

    /** Bob's events until one of the given type (not a team notification) arrives. */
    private JSONObject bobEvent(String type) throws Exception {
        for (int i = 0; i < 10; i++) {
            JSONArray events = wire.im("events", bob, "{}").getJSONObject("data").getJSONArray("events");
            for (int j = 0; j < events.size(); j++) {
                JSONObject e = events.getJSONObject(j);
                if (type.equals(e.getString("type")) && !"notification".equals(e.getString("msgType"))) {
                    return e;
                }
            }
        }
        throw new AssertionError("no " + type);
    }

    private void notifyAmy(String content) throws Exception {
        wire.im("notify.send", bob, "{\"to\":\"amy\",\"content\":\"" + content + "\",\"onlineOnly\":true}");
    }

    @Test
    public void friendsMessagesNotificationsAndKick() throws Exception {
        NIMClient.init(RuntimeEnvironment.getApplication());
        server = StandInServer.start(TestServers.properties());
        wire = new Wire(TestServers.properties());
        String token = wire.create("amy");
        bob = wire.login("bob", wire.create("bob"));
        List<IMMessage> received = new ArrayList<>();
        List<String> notes = new ArrayList<>();
        List<StatusCode> status = new ArrayList<>();
        NIMClient.getService(MsgServiceObserve.class).observeReceiveMessage((Observer<List<IMMessage>>) received::addAll, true);
        NIMClient.getService(MsgServiceObserve.class).observeCustomNotification(
                (Observer<CustomNotification>) n -> notes.add(n.getContent()), true);
        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus((Observer<StatusCode>) status::add, true);
        login(token);
        FriendService friends = NIMClient.getService(FriendService.class);

        NIMClient.getService(FriendService.class).addFriend(new AddFriendData("bob", VerifyType.DIRECT_ADD));
        assertEquals("amy", bobEvent("friend.add").getString("account"));
        assertTrue(wire.im("sync", bob, "{}").getJSONObject("data").getJSONArray("friends").contains("amy"));
        wire.im("friend.delete", bob, "{\"account\":\"amy\"}");
        Wire.await(() -> !friends.isMyFriend("bob"));

        String tid = wire.im("team.create", bob, "{\"name\":\"r\",\"type\":1,\"members\":[\"amy\"]}")
                .getJSONObject("data").getJSONObject("team").getJSONObject("tinfo").getString("1");
        wire.im("msg.send", bob, "{\"sessionId\":\"" + tid + "\",\"content\":\"hi\"}");
        Wire.await(() -> received.size() == 2);
        assertEquals(NotificationType.InviteMember, ((NotificationAttachment) received.get(0).getAttachment()).getType());
        assertEquals(MsgTypeEnum.text, received.get(1).getMsgType());
        assertEquals("hi", received.get(1).getContent());
        assertEquals("bob", received.get(1).getFromAccount());
        NIMClient.getService(MsgService.class).sendMessage(MessageBuilder.createTextMessage(tid, SessionTypeEnum.Team, "yo"), false);
        assertEquals("yo", bobEvent("msg").getString("content"));

        notifyAmy("online");
        Wire.await(() -> notes.size() == 1);
        NIMClient.getService(AuthService.class).logout();
        notifyAmy("offline");
        login(token);
        notifyAmy("again");
        Wire.await(() -> notes.size() == 2);
        assertEquals("again", notes.get(1));

        wire.login("amy", token);
        Wire.await(() -> !status.isEmpty());
        assertEquals(StatusCode.KICKOUT, status.get(0));
        assertFalse(friends.isInBlackList("bob"));
    }
}
