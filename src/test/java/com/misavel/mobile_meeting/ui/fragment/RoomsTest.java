/*
 * Exercises finding, joining and listing rooms from alice's side. setUp starts the server and
 * seeds carol. Each test then seeds more accounts and rooms through Wire, logs the phone in with
 * login, and reads the screen dump with texts. Server state is checked through Wire wherever the
 * app's action should reach it. Kicking and blacklisting are done on the server while the phone
 * runs, so the tests cover how the app reacts to changes it did not make itself.
 */
package com.misavel.mobile_meeting.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.misavel.mobile_meeting.Launcher;
import com.misavel.mobile_meeting.nim.action.TeamAction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;
import standin.TestServers;
import standin.Wire;

/** Alice searches and joins rooms, uses her recent rooms and her address book. */
@RunWith(RobolectricTestRunner.class)
public class RoomsTest {
    private StandInServer server;
    private final Launcher phone = new Launcher();
    private Wire wire;
    /**
     * carol's session, kept for creating rooms and for acting on alice from the server side.
     */
    private String carol;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(TestServers.properties());
        wire = new Wire(TestServers.properties());
        carol = wire.login("carol", wire.create("carol"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void login() {
        // Logs in as alice: last guide page, permissions, account, login button and a 4 s wait. It
        // is also called again after log_off.
        phone.look("page splash_view_page 3", "allow", "wait 3", "type et_login_input alice", "click btn_login", "wait 4");
    }

    /** A room made by the session's owner with the given members; its id. */
    /** The texts of the views with this id, in screen order. */
    static List<String> texts(String screen, String id) {
        List<String> l = new ArrayList<>();
        // Same row pattern as in RoomInfoTest: for example tv_room_name  TextView  shown  "room3"
        // yields room3. Rows without quoted text are skipped.
        Matcher m = Pattern.compile("  " + id + "  \\w+  \\w+  \"([^\"]*)\"").matcher(screen);
        while (m.find()) {
            l.add(m.group(1));
        }
        return l;
    }

    @Test
    public void searchRoomById() throws Exception {
        String tid = wire.room(carol, "carolroom", "");
        phone.start();
        login();
        // An id with no room behind it gives the no-room toast.
        String s = phone.look("type et_input_room_id 99999", "click bt_search", "wait 0.5");
        assertTrue(s, s.contains("toastTextView_noRoomId  ToastTextView  shown  \"房间ID不存在\""));
        // A real id makes the search replace the typed id with the room's name.
        s = phone.look("type et_input_room_id " + tid, "click bt_search", "wait 0.5");
        assertTrue(s, s.contains("et_input_room_id  EditText  shown  \"carolroom\""));
    }

    @Test
    public void joinRoomChecksBlacklistThenOpensMeeting() throws Exception {
        String bob = wire.login("bob", wire.create("bob"));
        String alice = wire.login("alice", wire.create("alice"));
        String own = wire.room(alice, "aliceroom", "");
        String barred = wire.room(bob, "bobroom", "");
        // bob blacklists alice, which must bar her from bob's room even though that room exists.
        wire.im("black.add", bob, "{\"account\":\"alice\"}");
        String other = wire.room(carol, "carolroom", "");
        phone.start();
        login();
        // Joining the barred room shows the restriction toast and opens no activity.
        String s = phone.look("type et_input_room_id " + barred, "click bt_join_room", "wait 1");
        assertTrue(s, s.contains("toast: 您已被限制加入该房间，请联系管理员！") && !s.contains("opened"));
        s = phone.look("type et_input_room_id " + other, "click bt_join_room", "wait 1");
        // Joining someone else's room opens CalledActivity, while joining her own room, below,
        // opens SpeakerActivity.
        assertTrue(s, s.contains("opened CalledActivity"));
        phone.look("back", "click dialog_my_positive", "wait 1");
        s = phone.look("type et_input_room_id " + own, "click bt_join_room", "wait 1");
        assertTrue(s, s.contains("opened SpeakerActivity"));
        s = phone.look("back", "click dialog_my_positive", "wait 1", "click rb_recent_room");
        // Only the two rooms actually joined appear in the recent list, in this order; the barred
        // one does not.
        assertEquals(List.of("aliceroom", "carolroom"), texts(s, "tv_room_name"));
        // Joining carol's room made alice a member on the server.
        assertTrue(wire.im("team.members", carol, "{\"tid\":\"" + other + "\"}").toJSONString().contains("alice"));
    }

    @Test
    public void recentRoomsRestoredRefreshedAndTapped() throws Exception {
        wire.create("alice");
        Map<String, String> ids = new HashMap<>();
        // Eleven rooms, so there is more than the recent list shows.
        for (int i = 1; i <= 11; i++) {
            ids.put("room" + i, wire.room(carol, "room" + i, "\"alice\""));
        }
        phone.start();
        login();
        String s = phone.look("click rb_recent_room");
        // With eleven rooms, the recent list holds ten items.
        assertTrue(s, s.contains("recyclerView_recent  RecyclerView  shown  10 items"));
        List<String> rooms = texts(s, "tv_room_name");

        // Maps the second shown name back to its id, then carol kicks alice from that room.
        String gone = ids.get(rooms.get(1));
        wire.im("team.kick", carol, "{\"tid\":\"" + gone + "\",\"accounts\":[\"alice\"]}");
        // Waits until the app's own team data no longer counts that room, so the tap that follows
        // sees the kick.
        Wire.await(() -> !TeamAction.getInstance().isMyTeam(gone));
        s = phone.look("item recyclerView_recent 1", "wait 1");
        // Tapping a room alice was kicked from opens nothing and drops the room from the list.
        assertFalse(s, s.contains("opened") || texts(s, "tv_room_name").contains(rooms.get(1)));
        String barred = texts(s, "tv_room_name").get(0);
        // After blacklisting by the owner, tapping the top room shows the restriction toast and
        // removes that room from the list. The blacklist is lifted afterwards so the join below
        // can succeed.
        wire.im("black.add", carol, "{\"account\":\"alice\"}");
        s = phone.look("item recyclerView_recent 0", "wait 1");
        assertTrue(s, s.contains("toast: 您已被限制加入该房间，请联系管理员！") && !texts(s, "tv_room_name").contains(barred));
        wire.im("black.remove", carol, "{\"account\":\"alice\"}");

        String joined = texts(s, "tv_room_name").get(2);
        assertTrue(phone.look("item recyclerView_recent 2", "wait 1").contains("opened CalledActivity"));
        // After leaving the meeting, the joined room heads the recent list.
        assertEquals(joined, texts(phone.look("back", "click dialog_my_positive", "wait 1"), "tv_room_name").get(0));

        wire.room(carol, "room12", "\"alice\"");
        s = phone.look("pull swipe_refresh");
        // During the pull the progress bar shows and the team list is hidden. It holds eleven
        // items: the twelve rooms carol made, less the one alice was kicked from.
        assertTrue(s, s.contains("pb_view  ProgressBar  shown") && s.contains("team_recyclerView  RecyclerView  hidden  11 items"));
        // One second later loading is over.
        assertTrue(phone.look("wait 1").contains("pb_view  ProgressBar  hidden"));

        // Logging off and in again must restore the recent list with the joined room still first.
        phone.look("click rb_mine", "click log_off", "wait 1");
        login();
        assertEquals(joined, texts(phone.look("click rb_recent_room"), "tv_room_name").get(0));
    }

    @Test
    public void addressBookListsFoldAndKeepState() throws Exception {
        wire.create("alice");
        // carol's display name is set so the friend row can be checked against it.
        wire.im("user.update", carol, "{\"name\":\"卡罗尔\"}");
        wire.im("friend.add", carol, "{\"account\":\"alice\"}");
        wire.room(carol, "carolroom", "\"alice\"");
        phone.start();
        login();
        String s = phone.look("click rb_address_book");
        // The friend's name comes before the room's name.
        assertEquals(List.of("卡罗尔", "carolroom"), texts(s, "friend_name"));
        // Tapping the friend header folds the friend list and turns its arrow to ic_address_right,
        // while the team list stays open.
        s = phone.look("click down_icon_friend_frame");
        assertTrue(s, s.contains("friend_recyclerView  RecyclerView  hidden") && s.contains("down_icon_friend  ImageButton  shown  image ic_address_right")
                && s.contains("team_recyclerView  RecyclerView  shown"));
        // Unfolds the friends again, then folds the team list.
        s = phone.look("click down_icon_friend_frame", "click down_icon_team_frame");
        assertTrue(s, s.contains("friend_recyclerView  RecyclerView  shown") && s.contains("team_recyclerView  RecyclerView  hidden"));

        // After logging out and back in, the fold state set last is restored.
        phone.look("click rb_mine", "click log_off", "wait 1");
        login();
        s = phone.look("click rb_address_book");
        assertTrue(s, s.contains("friend_recyclerView  RecyclerView  shown") && s.contains("down_icon_team  ImageButton  shown  image ic_address_right")
                && s.contains("team_recyclerView  RecyclerView  hidden"));
    }
}
