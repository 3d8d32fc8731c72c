/*
 * Bob joins alice's meeting through inMeeting, which has alice open a room and invite him, answers
 * on the phone and waits until alice hears the join. The first test follows bob's mic requests,
 * the host's window and mute messages, the member list and leaving; the second checks three ways
 * the host ends bob's meeting.
 */
package com.misavel.mobile_meeting.ui.meeting;

import static com.misavel.mobile_meeting.ui.meeting.HostMeetingTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.misavel.mobile_meeting.R;

import org.junit.Test;

/** Bob is in alice's meeting on the phone; alice hosts on the wire. */
public class MemberMeetingTest extends Meeting {

    /** alice's room; bob answers her call. */
    private void inMeeting(String name) throws Exception {
        hostRoom(name);
        invite("bob", false);
        run("wait 2", "click ib_answer");
        // Waiting for alice's joined event keeps the test from acting before bob is in the room.
        next("alice", "type", "av.joined");
    }

    @Test
    public void memberMutesFollowsTheHostsWindowsAndLeaves() throws Exception {
        start("bob", "alice", "bob", "cat");
        inMeeting("r1");
        run("click rl_main", "wait 1", "click ib_mute", "click ib_mute");
        // The host asks bob onto the screen; bob's phone answers with its own called_change_mode
        // carrying his account.
        notify("alice", "bob", cmd("called_change_mode", "isCloseMic", false));
        assertEquals("bob", next("alice", "cmd_msg", "called_change_mode").getString("accId"));
        // The window list places bob at index 2 as "bobby", which the left-2 nick view must show.
        teamMsg("alice", cmd("show_list", "isCloseMic", false, "viewRenders",
                JSON.parse("[{account:'bob',hasCamera:true,index:2,micMute:false,nick:'bobby'}]")));
        assertTrue(run("wait 1", "screen").contains("tv_nick_left2  TextView  shown  \"bobby\""));
        run("click ib_mute");
        assertEquals("bob", next("alice", "cmd_msg", "called_close_mic").getString("from"));
        // Among events already fetched no other mic message is left, so the two clicks made before
        // bob was on screen sent none that arrived.
        assertFalse(had("alice", "cmd_msg", "called_open_mic") || had("alice", "cmd_msg", "called_close_mic"));

        teamMsg("alice", cmd("all_close_mic", "isCloseMic", true));
        // After all_close_mic, bob trying to open his mic gets the muted-by-host dialog.
        run("wait 1", "click ib_mute");
        assertTrue(run("screen").contains(text(R.string.muted_by_speaker)));
        String list = run("click dialog_my_positive", "click ib_member", "screen");
        assertTrue(list.contains("member_speaker_name  TextView  shown  \"alice\"")
                && list.contains("member_item_tv_name  TextView  shown  \"bob\""));

        // Three backs bring up the exit dialog; confirming closes the called screen and alice
        // hears bob left.
        run("back", "back", "back");
        assertTrue(run("screen").contains(text(R.string.is_exit_meeting)));
        assertTrue(run("click dialog_my_positive").contains("closed CalledActivity"));
        assertEquals("bob", next("alice", "type", "av.left").getString("account"));
    }

    @Test
    public void hostLeavingClosingOrRemovingBobEndsIt() throws Exception {
        start("bob", "alice", "bob");
        inMeeting("r1");
        // Each case uses a new room name so a message from the ended meeting can't be taken for
        // the next one.
        im("alice", "av.leave", new JSONObject().fluentPut("name", room));
        assertTrue(run("wait 1").contains("closed CalledActivity"));

        inMeeting("r2");
        teamMsg("alice", cmd("close_meeting", "isCloseMic", false));
        assertTrue(run("wait 1").contains("closed CalledActivity"));

        inMeeting("r3");
        // Removing bob from the team sends the phone back to the home screen with a toast.
        im("alice", "team.kick", new JSONObject().fluentPut("tid", tid).fluentPut("accounts", new String[] {"bob"}));
        String out = run("wait 1", "screen");
        assertTrue(out, out.contains("activity: HomeActivity") && out.contains("toast: 你已被踢出房间"));
    }
}
