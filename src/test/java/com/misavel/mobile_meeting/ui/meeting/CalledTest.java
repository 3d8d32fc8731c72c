/*
 * Drives the phone as bob while alice, on the wire, opens a room and invites him: the invitation
 * must ring, answering must make the server tell alice that bob joined, and a new invitation
 * during the meeting must not ring. The second test covers refusing, the 30 s timeout, and an
 * invitation arriving while bob is in the room-join screen.
 */
package com.misavel.mobile_meeting.ui.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Bob is called on the phone; alice hosts on the wire. */
public class CalledTest extends Meeting {

    static final String RINGING = "txt_tv_called_room  TextView  shown  \"房间“周会”邀请您加入会议\"";

    @Test
    public void invitationRingsAndAnswerJoinsTheRoom() throws Exception {
        start("bob", "alice", "bob");
        hostRoom("r1");
        invite("bob", false);
        assertTrue(run("wait 2", "screen").contains(RINGING));
        run("click ib_answer");
        assertEquals("bob", next("alice", "type", "av.joined").getString("account"));

        invite("bob", false);
        assertFalse(run("wait 2", "screen").contains(RINGING));
    }

    @Test
    public void refuseOrNoAnswerIn30sCloses_waitingScreenGetsTheCall() throws Exception {
        start("bob", "alice", "bob");
        hostRoom("r1");
        invite("bob", false);
        assertTrue(run("wait 2", "click ib_refuse").contains("closed CalledActivity"));
        invite("bob", false);
        // The two waits add up to 29 s, just short of the timeout, so the called screen must still
        // be open; the next 2 s wait crosses 30 s.
        assertFalse(run("wait 2", "wait 27").contains("closed CalledActivity"));
        assertTrue(run("wait 2").contains("closed CalledActivity"));

        run("type et_input_room_id " + tid, "click bt_join_room", "wait 2");
        invite("bob", false);
        assertTrue(run("wait 2").contains("new intent to CalledActivity"));
        assertTrue(run("screen").contains(RINGING));
    }
}
