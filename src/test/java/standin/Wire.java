package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/** A second client for tests: speaks the stand-ins' wire directly. */
public final class Wire {
    private final Properties p;

    public Wire(Properties p) {
        this.p = p;
    }

    /** POST {im.url}/op with the session (may be null); the whole answer {code, data}. */
    public JSONObject im(String op, String session, String json) throws Exception {
        return JSON.parseObject(post(p.getProperty("im.url") + "/" + op, "application/json", session, json));
    }

    /** Makes a team (members: the JSON array's items) as session's account; its id. */
    public String room(String session, String name, String members) throws Exception {
        return im("team.create", session, "{\"name\":\"" + name + "\",\"type\":1,\"members\":[" + members + "]}")
                .getJSONObject("data").getJSONObject("team").getJSONObject("tinfo").getString("1");
    }

    /** Logs account in; its session id. */
    public String login(String account, String token) throws Exception {
        return im("login", null, "{\"account\":\"" + account + "\",\"token\":\"" + token + "\"}")
                .getJSONObject("data").getString("session");
    }

    /** Makes the account through create.action; its token. */
    public String create(String accid) throws Exception {
        return nim("create.action", accid).getJSONObject("info").getString("token");
    }

    public JSONObject nim(String action, String accid) throws Exception {
        return JSON.parseObject(post(p.getProperty("rewrite.nim.to") + "/nimserver/user/" + action,
                "application/x-www-form-urlencoded", null, "accid=" + URLEncoder.encode(accid, "UTF-8")));
    }

    /** Runs the main looper (replies and events land there) until done holds; 10 s at most. */
    public static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static String post(String url, String type, String session, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        if (session != null) {
            c.setRequestProperty("X-Session", session);
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
