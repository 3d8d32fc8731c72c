/*
 * Checks the Mine tab's nickname editing and its auto-answer switch. setUp seeds carol, alice and
 * a room holding both, then logs the phone in as alice and opens the Mine tab. Each test acts
 * there and then checks the server, through platform records and Wire queries, and also checks the
 * saved preferences.
 */
package com.misavel.mobile_meeting.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.misavel.mobile_meeting.Launcher;
import com.misavel.mobile_meeting.utils.PreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import standin.TestServers;
import standin.Wire;

/** On the Mine tab, alice renames herself and turns on auto answer. */
@RunWith(RobolectricTestRunner.class)
public class NickAndAutoAnswerTest {
    private StandInServer server;
    private final Launcher phone = new Launcher();
    private Wire wire;
    /**
     * carol's session, used for server queries and for sending the call notice.
     */
    private String carol;
    /**
     * Id of the room shared by carol and alice, whose member list must carry the new nick.
     */
    private String tid;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(TestServers.properties());
        wire = new Wire(TestServers.properties());
        carol = wire.login("carol", wire.create("carol"));
        wire.create("alice");
        tid = wire.room(carol, "r", "\"alice\"");
        phone.start();
        // Runs the login steps one at a time with run; the last step opens the Mine tab.
        for (String c : new String[] {"page splash_view_page 3", "allow", "wait 3", "type et_login_input alice",
                "click btn_login", "wait 4", "click rb_mine"}) {
            phone.run(c);
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void rename(String nick) {
        // The same button is tapped before and after typing, so the nick in et_nick is taken on
        // the second tap. The wait lets the resulting server call finish.
        phone.run("click ib_nick_modify");
        phone.run("type et_nick " + nick);
        phone.run("click ib_nick_modify");
        phone.run("wait 1");
    }

    @Test
    public void nicknameChangesEverywhereUnlessEmptyOrUnchanged() throws Exception {
        // Renaming to the current name and to an empty one must send nothing to the platform and
        // keep the stored name.
        rename("alice");
        rename("");
        assertTrue(server.platform.records().isEmpty());
        assertEquals("alice", PreferencesUtil.getInstance().getUserName());

        rename("爱丽丝");
        String sent = server.platform.records().toString();
        // After all three renames exactly one record exists, so only this change was sent: an
        // updateTeamNick call for alice with the new nick.
        assertTrue(sent, sent.startsWith("[updateTeamNick {") && sent.contains("\"accid\":\"alice\"")
                && sent.contains("\"nick\":\"爱丽丝\"") && server.platform.records().size() == 1);
        // carol's view of alice, both as a user and as a team member, must show the new nick.
        String users = wire.im("user.fetch", carol, "{\"accounts\":[\"alice\"]}").toJSONString();
        String members = wire.im("team.members", carol, "{\"tid\":\"" + tid + "\"}").toJSONString();
        assertTrue(users + members, users.contains("爱丽丝") && members.contains("爱丽丝"));
        assertEquals("爱丽丝", PreferencesUtil.getInstance().getUserName());
    }

    @Test
    public void autoAnswerIsSavedAndSkipsRinging() throws Exception {
        // Turning auto answer on is saved in preferences at once.
        phone.run("click bt_auto_answer");
        assertTrue(PreferencesUtil.getInstance().getIsChecked());
        wire.im("av.create", carol, "{\"name\":\"call1\"}");
        // The content field is itself a JSON string, so its quotes are escaped once for JSON and
        // again for Java. It names carol's call room and the shared team.
        wire.im("notify.send", carol, "{\"to\":\"alice\",\"onlineOnly\":true,\"content\":"
                + "\"{\\\"id\\\":3,\\\"initiator\\\":\\\"carol\\\",\\\"roomName\\\":\\\"call1\\\",\\\"teamId\\\":\\\"" + tid + "\\\"}\"}");
        String s = phone.run("wait 1") + phone.run("screen");
        // The call screen opens with layout_called hidden and layout_surface_six shown, without
        // alice answering.
        assertTrue(s, s.contains("opened CalledActivity") && s.contains("layout_called  ConstraintLayout  hidden")
                && s.contains("layout_surface_six  ConstraintLayout  shown"));
        // Leaves the call first; turning the switch off again must clear the saved flag.
        phone.run("back");
        phone.run("click dialog_my_positive");
        phone.run("click bt_auto_answer");
        assertFalse(PreferencesUtil.getInstance().getIsChecked());
    }
}
