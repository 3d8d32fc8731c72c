package standin;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Rules of the IM cloud, NIM server API and platform API stand-ins. */
public class StandInRulesTest {
    private StandInServer server;
    private Wire wire;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(TestServers.properties());
        wire = new Wire(TestServers.properties());
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void accountsAndLogin() throws Exception {
        String token = wire.create("alice");
        assertEquals(414, wire.nim("create.action", "alice").getIntValue("code"));
        assertEquals(302, wire.im("login", null, "{\"account\":\"alice\",\"token\":\"" + token + "x\"}").getIntValue("code"));

        String fresh = wire.nim("refreshToken.action", "alice").getJSONObject("info").getString("token");
        assertEquals(302, wire.im("login", null, "{\"account\":\"alice\",\"token\":\"" + token + "\"}").getIntValue("code"));
        String first = wire.login("alice", fresh);
        wire.login("alice", fresh);
        JSONObject events = wire.im("events", first, "{}");
        assertEquals("kick", events.getJSONObject("data").getJSONArray("events").getJSONObject(0).getString("type"));
        assertEquals(401, wire.im("events", first, "{}").getIntValue("code"));
        assertEquals(401, wire.im("sync", first, "{}").getIntValue("code"));
    }

    @Test
    public void joinAndBlacklist() throws Exception {
        String owner = wire.login("owner", wire.create("owner"));
        String guest = wire.login("guest", wire.create("guest"));
        String tid = wire.im("team.create", owner, "{\"name\":\"r\",\"type\":1,\"members\":[]}")
                .getJSONObject("data").getJSONObject("team").getJSONObject("tinfo").getString("1");
        String join = "{\"tid\":\"" + tid + "\"}";
        assertEquals(200, wire.im("team.join", guest, join).getIntValue("code"));
        assertEquals(809, wire.im("team.join", guest, join).getIntValue("code"));
        assertEquals(802, wire.im("team.dismiss", guest, join).getIntValue("code"));

        String ask = "{\"groupid\":\"" + tid + "\",\"accid\":\"guest\"}";
        JSONObject r = wire.platform("/neteasy163/findBlackList", "findBlackListRequest", ask);
        assertEquals(3028, r.getIntValue("returncode"));
        assertEquals(0, r.getIntValue("returndata"));
        wire.im("black.add", owner, "{\"account\":\"guest\"}");
        assertEquals(1, wire.platform("/neteasy163/findBlackList", "findBlackListRequest", ask).getIntValue("returndata"));
        assertEquals(3029, wire.platform("/neteasy163/findBlackList", "findBlackListRequest",
                "{\"groupid\":\"nosuch\",\"accid\":\"guest\"}").getIntValue("returncode"));
        assertEquals(3029, wire.platform("/neteasy163/findBlackList", "other", ask).getIntValue("returncode"));

        assertEquals(3026, wire.platform("/neteasy163//deleteTeam", "deleteTeamRequest",
                "{\"tid\":\"" + tid + "\"}").getIntValue("returncode"));
        assertEquals("deleteTeam {\"tid\":\"" + tid + "\"}", server.platform.records().get(0));
    }
}
