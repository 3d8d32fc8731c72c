/*
 * Drives the app through the room info screen against a StandInServer. Wire seeds accounts and
 * rooms directly on the server, Launcher plays taps on the emulated phone, and the assertions read
 * both the returned screen dump and the server's state. Each room's info screen is reached through
 * open, which finds the room's row in the address book's team list by its name. Quitting is
 * checked through members, dismissing through the server's platform records, and joining through
 * the activity the app opens. The recent-room list is read with texts.
 */
package com.misavel.mobile_meeting.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.misavel.mobile_meeting.Launcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;
import standin.TestServers;
import standin.Wire;

/** Alice quits carol's room, dismisses her own and joins one from its info screen. */
@RunWith(RobolectricTestRunner.class)
public class RoomInfoTest {
    /**
     * Assigned at the start of the test rather than in a setup method; tearDown stops whatever was
     * started there.
     */
    private StandInServer server;
    private final Launcher phone = new Launcher();
    private Wire wire;

    @After
    public void tearDown() {
        server.stop();
    }

    /** The texts of the views with this id, in screen order. */
    private static List<String> texts(String screen, String id) {
        List<String> l = new ArrayList<>();
        // Matches dump rows made of id, class, visibility and quoted text, separated by two
        // spaces, and keeps the text. For example the row tv_room_name  TextView  shown
        // "keptroom" yields keptroom. Rows with no quoted text, or with another word before it,
        // are not matched.
        Matcher m = Pattern.compile("  " + id + "  \\w+  \\w+  \"([^\"]*)\"").matcher(screen);
        while (m.find()) {
            l.add(m.group(1));
        }
        return l;
    }

    /** Opens the info screen of the named room from the address book. */
    private String open(String name) {
        String s = phone.look("click rb_address_book");
        // The dump is cut at team_recyclerView so that friend_name rows of the friend list above
        // it are not counted. The room's position among the remaining names is the item index
        // tapped. If the dump has no team_recyclerView, indexOf gives -1 and substring throws.
        return phone.look("item team_recyclerView " + texts(s.substring(s.indexOf("team_recyclerView")), "friend_name").indexOf(name), "wait 1");
    }

    private List<String> members(String carol, String tid) throws Exception {
        // Asks the server, with carol's session, for the room's members and keeps each member's
        // field "3", which the assertions compare with account names.
        return wire.im("team.members", carol, "{\"tid\":\"" + tid + "\"}").getJSONObject("data")
                .getJSONArray("members").toJavaList(com.alibaba.fastjson.JSONObject.class).stream()
                .map(j -> j.getString("3")).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void quitDismissAndJoinFromRoomInfo() throws Exception {
        server = StandInServer.start(TestServers.properties());
        wire = new Wire(TestServers.properties());
        // login returns a session for later server calls as carol, and room returns the new room's
        // id.
        String carol = wire.login("carol", wire.create("carol"));
        // aliceroom is owned by alice, so its info screen offers dismiss; the three rooms made by
        // carol offer quit.
        String own = wire.room(wire.login("alice", wire.create("alice")), "aliceroom", "\"carol\"");
        String left = wire.room(carol, "quitroom", "\"alice\"");
        wire.room(carol, "keptroom", "\"alice\"");
        wire.room(carol, "otherroom", "\"alice\"");
        phone.start();
        // Passes the guide at its last page, grants permissions and logs in as alice; the waits
        // give the login time to finish.
        phone.look("page splash_view_page 3", "allow", "wait 3", "type et_login_input alice", "click btn_login", "wait 4");

        String s = open("quitroom");
        assertTrue(s, s.contains("tv_room_account  TextView  shown  \"quitroom\"") && s.contains("tv_room_id  TextView  shown  \"" + left + "\"")
                && s.contains("bt_quit_room  Button  shown") && s.contains("bt_dismiss_room  Button  hidden"));
        // Cancelling the confirmation dialog must leave alice a member on the server.
        phone.look("click bt_quit_room", "click dialog_my_negative", "wait 1");
        assertTrue(members(carol, left).contains("alice"));
        // Confirming closes the info screen and removes alice from the room's members.
        s = phone.look("click bt_quit_room", "click dialog_my_positive", "wait 1");
        assertTrue(s, s.contains("closed RoomInfoActivity") && !members(carol, left).contains("alice"));

        s = open("aliceroom");
        assertTrue(s, s.contains("bt_dismiss_room  Button  shown") && s.contains("bt_quit_room  Button  hidden"));
        // Switching to the recent tab after the dismiss lets the same dump show the rooms that
        // remain.
        s = phone.look("click bt_dismiss_room", "click dialog_my_positive", "wait 1", "click rb_recent_room");
        assertTrue(s, s.contains("closed RoomInfoActivity") && server.platform.records().contains("deleteTeam {\"tid\":\"" + own + "\"}"));
        // Of the four rooms, aliceroom was dismissed and quitroom was left, so two names remain.
        assertEquals(2, texts(s, "tv_room_name").size());

        open("keptroom");
        // Joining from the info screen opens the meeting screen.
        assertTrue(phone.look("click bt_join_now", "wait 1").contains("opened CalledActivity"));
        // back and the positive dialog button leave the meeting, and the second back leaves the
        // info screen; the recent list then holds the two rooms in this order.
        s = phone.look("back", "click dialog_my_positive", "wait 1", "back", "click rb_recent_room");
        assertEquals(List.of("keptroom", "otherroom"), texts(s, "tv_room_name"));
    }
}
