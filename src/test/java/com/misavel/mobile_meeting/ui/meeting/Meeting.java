package com.misavel.mobile_meeting.ui.meeting;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.misavel.mobile_meeting.App.AppConfig;
import com.misavel.mobile_meeting.Launcher;
import com.misavel.mobile_meeting.nim.action.AVChatAction;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.auth.AuthService;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.StandInServer;
import standin.TestServers;
import standin.Wire;

/** The meeting tests' world: the stand-in, team "周会" of alice (owner), bob and cat; the phone is one of them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class Meeting {
    StandInServer server;
    Wire wire;
    final Launcher phone = new Launcher();
    String tid;
    String room = "r1";
    /** Sessions of the accounts on the wire, and what each got that no test took yet. */
    final Map<String, String> sessions = new HashMap<>();
    private final Map<String, List<JSONObject>> got = new HashMap<>();

    /** Makes the accounts (the first owns the team of all) and logs the phone in as user. */
    void start(String user, String... accounts) throws Exception {
        server = StandInServer.start(TestServers.properties());
        wire = new Wire(TestServers.properties());
        for (String a : accounts) {
            sessions.put(a, wire.login(a, wire.create(a)));
        }
        JSONObject team = new JSONObject();
        team.put("name", "周会");
        team.put("type", 1);
        team.put("members", accounts);
        tid = wire.im("team.create", sessions.get(accounts[0]), team.toJSONString())
                .getJSONObject("data").getJSONObject("team").getJSONObject("tinfo").getString("1");
        sessions.remove(user);
        phone.start();
        run("page splash_view_page 3", "allow", "wait 3", "type et_login_input " + user, "click btn_login", "wait 4");
    }

    @After
    public void stop() {
        // the meeting screens are closed as a user does, so that none of them hears the next test
        for (int i = 0; i < 6; i++) {
            String screen = run("screen");
            if (screen.contains("dialog_my_positive")) {
                run("click dialog_my_positive");
            } else if (screen.matches("activity: (Speaker|Called)Activity(?s).*")) {
                run("back");
            }
        }
        AVChatAction.getInstance().disableRTC();
        NIMClient.getService(AuthService.class).logout();
        AppConfig.getInstance().setAVChatting(false);
        server.stop();
    }

    /** Does the phone's commands; what the last printed. */
    String run(String... commands) {
        String out = "";
        for (String c : commands) {
            out = phone.run(c);
        }
        return out;
    }

    JSONObject im(String who, String op, Object body) throws Exception {
        return wire.im(op, sessions.get(who), JSON.toJSONString(body));
    }

    /** A meeting message of the room: id 10, the command, team and room, then key, value pairs. */
    JSONObject cmd(String cmd, Object... pairs) {
        JSONObject m = new JSONObject();
        m.put("id", 10);
        m.put("cmd_msg", cmd);
        m.put("teamId", tid);
        m.put("roomId", room);
        for (int i = 0; i < pairs.length; i += 2) {
            m.put((String) pairs[i], pairs[i + 1]);
        }
        return m;
    }

    void notify(String from, String to, JSONObject content) throws Exception {
        im(from, "notify.send", JSON.parseObject("{\"onlineOnly\":true}").fluentPut("to", to)
                .fluentPut("content", content.toJSONString()));
    }

    void teamMsg(String from, JSONObject content) throws Exception {
        im(from, "msg.send", new JSONObject().fluentPut("sessionId", tid).fluentPut("content", content.toJSONString()));
    }

    /** alice opens the room and sits in it. */
    void hostRoom(String name) throws Exception {
        room = name;
        im("alice", "av.create", new JSONObject().fluentPut("name", room).fluentPut("ext", ""));
        im("alice", "av.join", new JSONObject().fluentPut("name", room));
    }

    /** The room name and invitation (id 3) alice sends to to. */
    void invite(String to, boolean muted) throws Exception {
        notify("alice", to, new JSONObject().fluentPut("id", 3).fluentPut("initiator", "alice").fluentPut("roomName", room)
                .fluentPut("teamId", tid).fluentPut("isCloseMic", muted).fluentPut("size", 2));
    }

    /** The first event of who (a notification or team text is its content) whose key is value; waits for it. */
    JSONObject next(String who, String key, Object value) throws Exception {
        List<JSONObject> log = got.computeIfAbsent(who, k -> new ArrayList<>());
        for (int i = 0; i < 10; i++) {
            for (JSONObject e : log) {
                if (String.valueOf(value).equals(e.getString(key))) {
                    log.remove(e);
                    return e;
                }
            }
            run("wait 0.5");
            JSONArray events = wire.im("events", sessions.get(who), "{}").getJSONObject("data").getJSONArray("events");
            for (int j = 0; j < events.size(); j++) {
                JSONObject e = events.getJSONObject(j);
                String content = e.getString("content");
                log.add(content != null && content.startsWith("{") ? JSON.parseObject(content).fluentPut("from", e.get("from")) : e);
            }
        }
        throw new AssertionError(who + " got no " + key + " " + value + " in " + log);
    }

    /** Whether who got, among the events already fetched, one whose key is value. */
    boolean had(String who, String key, Object value) {
        return got.getOrDefault(who, new ArrayList<>()).stream().anyMatch(e -> String.valueOf(value).equals(e.getString(key)));
    }
}
