/*
 * Alice hosts from the phone while bob, cat or up to 250 generated members answer and act through
 * the wire. host opens the team room, calls everyone and stores the room name from the first
 * member's invitation in the shared room field, which join and cmd then use, so host must run
 * before them. The first test walks the host controls and checks each message a member receives;
 * the second checks the member limits that bring up dialogs.
 */
package com.misavel.mobile_meeting.ui.meeting;

import static com.misavel.mobile_meeting.ui.meeting.HostMeetingTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.misavel.mobile_meeting.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;

/** Alice hosts on the phone; the members are on the wire. */
public class HostControlsTest extends Meeting {

    /** Opens the meeting, calls all and opens the member list; the room's name from first's invitation. */
    private void host(String first) throws Exception {
        run("type et_input_room_id " + tid, "click bt_join_room", "wait 2", "click btn_call_all_members");
        // Id 3 is the invitation; next polls up to ten times, half a second apart, until one
        // arrives for first.
        room = next(first, "id", 3).getString("roomName");
        run("click rl_main", "wait 1", "click ib_member");
    }

    private void join(String who) throws Exception {
        im(who, "av.join", new JSONObject().fluentPut("name", room));
    }

    /** who answers the host's called_change_mode: it goes on screen. */
    private void onScreen(String who) throws Exception {
        // The nick is the account plus "!", so the screen check can tell the shown nick from the
        // account name.
        notify(who, "alice", cmd("called_change_mode", "accId", who, "accTeamNick", who + "!", "isCloseMic", false,
                "cameraState", true));
    }

    @Test
    public void hostPutsOnScreenMutesTakesOffAndFinishes() throws Exception {
        start("alice", "alice", "bob", "cat");
        host("bob");
        join("bob");
        // Nobody is on screen yet, so the window list bob receives on joining is empty.
        assertEquals("[]", next("bob", "cmd_msg", "speak_sync_window").getString("viewRenders"));
        // Clicking row 0's mic asks bob onto the screen with his mic open.
        run("wait 1", "click member_item_img_mic 0");
        assertEquals(false, next("bob", "cmd_msg", "called_change_mode").getBoolean("isCloseMic"));
        onScreen("bob");
        // After bob answers, the show_list he receives places him at index 1 with nick "bob!",
        // which the left-1 nick view then shows.
        JSONObject shown = next("bob", "cmd_msg", "show_list").getJSONArray("viewRenders").getJSONObject(0);
        assertEquals("bob 1 bob!", shown.getString("account") + " " + shown.get("index") + " " + shown.get("nick"));
        assertTrue(run("screen").contains("tv_nick_left1  TextView  shown  \"bob!\""));

        // The row's mute button toggles: the first click closes bob's mic, the second opens it
        // again; ib_mute does the same for everyone.
        run("click member_item_img_mute 0");
        assertEquals("bob", next("bob", "cmd_msg", "speak_close_mic").getString("accId"));
        run("click member_item_img_mute 0");
        assertEquals("bob", next("bob", "cmd_msg", "speak_open_mic").getString("accId"));
        run("click ib_mute");
        next("bob", "cmd_msg", "all_close_mic");
        run("click ib_mute");
        next("bob", "cmd_msg", "all_open_mic");
        run("click ib_speaker_mute_self");
        next("bob", "cmd_msg", "initiator_mic_mute");
        // The camera button must switch to a different camera id than the one opened last.
        int camera = ShadowCamera.getLastOpenedCameraId();
        run("click img_camera", "wait 1");
        assertNotEquals(camera, ShadowCamera.getLastOpenedCameraId());

        join("cat");
        // A member joining later is synced with the current window list, which still holds bob.
        assertEquals("bob", next("cat", "cmd_msg", "speak_sync_window").getJSONArray("viewRenders")
                .getJSONObject(0).getString("account"));
        // Clicking the mic of a member already on screen asks for confirmation, then takes him off
        // and clears the left-1 nick.
        run("click member_item_img_mic 0", "click dialog_my_positive");
        assertEquals("bob", next("cat", "cmd_msg", "remove_account").getString("accId"));
        assertTrue(run("screen").contains("tv_nick_left1  TextView  shown  \"\""));
        // Three backs bring up the exit dialog; confirming it closes the meeting for every member.
        run("back", "back", "back", "click dialog_my_positive");
        next("cat", "cmd_msg", "close_meeting");
    }

    @Test
    public void over99OnlineOrFullSlotsAndOver249AnswerWithDialogs() throws Exception {
        // Slot 0 is the host; slots 1 to 250 are m100 to m349.
        String[] all = new String[251];
        all[0] = "alice";
        for (int i = 1; i < all.length; i++) {
            all[i] = "m" + (99 + i);
        }
        start("alice", all);
        host("m100");
        // Members m100 to m199 join, so 100 are online when the mic is clicked.
        for (int i = 1; i <= 100; i++) {
            join(all[i]);
        }
        run("wait 3", "click member_item_img_mic 0");
        assertTrue(run("screen").contains(text(R.string.members_online_is_full)));
        run("click dialog_my_positive");
        // The remaining 150 join, making 250 online.
        for (int i = 101; i <= 250; i++) {
            join(all[i]);
        }
        run("wait 3", "click member_item_img_mic 0");
        assertTrue(run("screen").contains(text(R.string.only_speaker)));
        run("click dialog_my_positive");

        // Slots 100 to 250 leave, 151 members, so 99 stay online and putting row 0 on screen
        // succeeds again.
        for (int i = 100; i <= 250; i++) {
            im(all[i], "av.leave", new JSONObject().fluentPut("name", room));
        }
        run("wait 3", "click member_item_img_mic 0");
        next("m100", "cmd_msg", "called_change_mode");
        // Five members go on screen; asking for a sixth shows the full dialog.
        for (int i = 1; i <= 5; i++) {
            onScreen(all[i]);
        }
        run("wait 2", "click member_item_img_mic 5");
        assertTrue(run("screen").contains(text(R.string.members_online_is_full)));
    }
}
