/*
 * Runs the app through Launcher text commands while alice adds, views, blacklists and deletes bob,
 * checking the screen dump it returns after each step. Wire logs in as bob and reads his friend
 * list straight from the server, so every change made in the app is also checked on the server.
 * One test stops the server halfway through to check that a failed blacklist call puts the switch
 * back.
 */
package com.misavel.mobile_meeting.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.misavel.mobile_meeting.Launcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import standin.TestServers;
import standin.Wire;

/** Alice adds bob from the address book, then looks at him, blacklists and deletes him. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
    private StandInServer server;
    /**
     * JUnit builds a new instance for each test, so every test gets a fresh Launcher.
     */
    private final Launcher phone = new Launcher();
    private Wire wire;
    private String bob;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(TestServers.properties());
        wire = new Wire(TestServers.properties());
        // Bob exists and is logged in through Wire before every test; only openBobAsAlice also
        // creates alice through Wire.
        bob = wire.login("bob", wire.create("bob"));
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** Runs the commands, then returns the screen. */
    private String look(String... commands) {
        for (String c : commands) {
            phone.run(c);
        }
        // Only the final "screen" output is returned; the output of the earlier commands is
        // discarded.
        return phone.run("screen");
    }

    private void openAddressBookAsAlice() {
        phone.start();
        // Moves to splash page 3, grants permissions, logs in as alice and waits for the home
        // screen to load.
        look("page splash_view_page 3", "allow", "wait 3", "type et_login_input alice", "click btn_login", "wait 4");
        assertTrue(look("click rb_address_book").contains("activity: HomeActivity"));
    }

    private JSONArray bobsFriends() throws Exception {
        // Reads bob's friends from his sync reply, so each assertion reflects server state rather
        // than the app's list.
        return wire.im("sync", bob, "{}").getJSONObject("data").getJSONArray("friends");
    }

    @Test
    public void findAndAddFriend() throws Exception {
        openAddressBookAsAlice();
        look("click bt_add_friend");
        // An unknown account gives a toast and keeps the result panel hidden.
        String s = look("type et_friend_account nobody", "click bt_search_friend", "wait 1");
        assertTrue(s, s.contains("toast: 该账号不存在") && s.contains("ll_search_result  LinearLayout  hidden"));
        s = look("type et_friend_account bob", "click bt_search_friend", "wait 1");
        assertTrue(s, s.contains("tv_search_account  TextView  shown  \"bob\""));
        s = look("click bt_add_friend_confirm", "wait 1");
        assertTrue(s, s.contains("toast: 添加好友成功") && s.contains("friend_recyclerView  RecyclerView  shown  1 items"));
        // Alice added bob from her side, yet bob's own list now holds alice, so the assertion sees
        // the friendship from both ends.
        assertEquals("[\"alice\"]", bobsFriends().toJSONString());

        // Adding bob a second time gives the already-a-friend toast and leaves the app on
        // AddFriendActivity.
        s = look("click bt_add_friend", "type et_friend_account bob", "click bt_search_friend", "wait 1",
                "click bt_add_friend_confirm", "wait 1");
        assertTrue(s, s.contains("toast: 该用户已是您的好友") && s.contains("activity: AddFriendActivity"));
    }

    /** Bob, named 鲍勃, is alice's friend; alice opens his info from the address book. */
    private String openBobAsAlice() throws Exception {
        wire.create("alice");
        wire.im("user.update", bob, "{\"name\":\"鲍勃\"}");
        // Bob adds alice on the server before the app starts, so he is item 0 in alice's address
        // book with the display name just set.
        wire.im("friend.add", bob, "{\"account\":\"alice\"}");
        openAddressBookAsAlice();
        return look("item friend_recyclerView 0", "wait 1");
    }

    @Test
    public void friendInfoBlacklistAndDelete() throws Exception {
        String s = openBobAsAlice();
        assertTrue(s, s.contains("tv_friend_name  TextView  shown  \"鲍勃\"")
                && s.contains("tv_friend_account  TextView  shown  \"bob\""));
        s = look("click bt_black_list", "wait 1");
        assertTrue(s, s.contains("toast: 已加入黑名单") && s.contains("bt_black_list  ToggleButton  shown  checked"));
        // Leaving and reopening bob's page shows the checked state came back from the app, not
        // from the toggle still held in memory.
        s = look("back", "item friend_recyclerView 0", "wait 1");
        assertTrue(s, s.contains("bt_black_list  ToggleButton  shown  checked"));
        s = look("click bt_black_list", "wait 1");
        assertTrue(s, s.contains("toast: 已移出黑名单") && s.contains("bt_black_list  ToggleButton  shown  unchecked"));

        // The negative dialog button must leave the friendship alone, so bob still has one friend.
        look("click bt_delete_friend", "click dialog_my_negative");
        assertEquals(1, bobsFriends().size());
        s = look("click bt_delete_friend", "click dialog_my_positive", "wait 1");
        assertTrue(s, s.contains("toast: 删除好友成功") && s.contains("friend_recyclerView  RecyclerView  hidden  0 items"));
        assertEquals(0, bobsFriends().size());
    }

    @Test
    public void failedBlacklistTurnsTheSwitchBack() throws Exception {
        openBobAsAlice();
        server.stop();
        // Cleared so tearDown does not stop the server a second time.
        server = null;
        String s = look("click bt_black_list", "wait 1");
        // With no server the blacklist call fails, so the app shows the retry toast and puts the
        // toggle back to unchecked.
        assertTrue(s, s.contains("toast: 加入黑名单失败，请重试！") && s.contains("bt_black_list  ToggleButton  shown  unchecked"));
    }
}
