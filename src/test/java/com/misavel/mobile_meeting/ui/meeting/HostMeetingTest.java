/*
 * Checks the host's call-all flow from the phone: the member list before calling, the invitations
 * both members get with one room name, the countdown label, the server's group-talk record once
 * bob joins, and the all-online notice. The second test checks the dialogs shown before calling
 * without a network and on Wi-Fi. text resolves a string resource through the test application and
 * is shared with the other meeting tests.
 */
package com.misavel.mobile_meeting.ui.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.misavel.mobile_meeting.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Alice hosts on the phone, bob and cat are on the wire. */
public class HostMeetingTest extends Meeting {

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void callAllInvitesTheOthersAndThenSaysAllAreIn() throws Exception {
        start("alice", "alice", "bob", "cat");
        String list = run("type et_input_room_id " + tid, "click bt_join_room", "wait 2", "click rl_main", "wait 1",
                "click ib_member", "screen");
        // The host is shown as speaker and the list holds two rows, bob and cat.
        assertTrue(list.contains("member_speaker_name  TextView  shown  \"alice\"") && list.contains("2 items")
                && list.contains("member_item_tv_name  TextView  shown  \"bob\"") && list.contains("\"cat\""));

        run("click btn_call_all_members");
        room = next("bob", "id", 3).getString("roomName");
        assertEquals(room, next("cat", "id", 3).getString("roomName"));
        String screen = run("screen");
        // While the countdown runs the label shows two digits starting with 2 or 3 and an s, such
        // as "29s".
        assertTrue(screen, screen.matches("(?s).*btn_call_all_members  Button  shown  \"[23]\\ds\".*"));
        JSONObject join = im("bob", "av.join", new JSONObject().fluentPut("name", room)).getJSONObject("data");
        // The cid from bob's join answer must appear, with the team id, in a grouptalk record of
        // the server.
        long cid = JSON.parseObject(join.getString("answer")).getLongValue("cid");
        assertTrue(server.platform.records().toString(), server.platform.records().stream().anyMatch(r ->
                r.startsWith("grouptalk") && r.contains("\"groupid\":\"" + tid + "\"") && r.contains("\"cid\":" + cid)));

        im("cat", "av.join", new JSONObject().fluentPut("name", room));
        // After 30 s the label returns to its idle text; calling again with both members in only
        // shows the all-online notice.
        assertTrue(run("wait 30", "screen").contains("btn_call_all_members  Button  shown  \"呼叫全员\""));
        run("click btn_call_all_members");
        assertTrue(run("screen").contains(text(R.string.all_members_online)));
    }

    @Test
    public void callAllAsksFirstOnWifiAndNotWithoutNetwork() throws Exception {
        start("alice", "alice", "bob");
        run("type et_input_room_id " + tid, "click bt_join_room", "wait 2");
        ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // With no active network the button shows the disconnect dialog instead of calling.
        shadowOf(network).setActiveNetworkInfo(null);
        run("click btn_call_all_members");
        assertTrue(run("screen").contains(text(R.string.network_disconnect)));
        run("click dialog_my_positive");

        // On a connected Wi-Fi network the button asks to continue first; only after confirming
        // does bob get the invitation with the team id.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        run("click btn_call_all_members");
        assertTrue(run("screen").contains(text(R.string.is_continue)));
        run("click dialog_my_positive");
        assertEquals(tid, next("bob", "id", 3).getString("teamId"));
    }
}
