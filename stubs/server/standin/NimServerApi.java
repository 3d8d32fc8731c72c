// Stand-in for the IM server API (/nimserver/user/*): creates accounts and
// refreshes their tokens in the IM cloud stand-in's account store.
package standin;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.Map;

class NimServerApi {
    private final HttpServer server;
    private final ImCloud cloud;

    NimServerApi(String origin, ImCloud cloud) throws IOException {
        this.cloud = cloud;
        server = Http.listen(origin);
        server.createContext("/nimserver/user/create.action", this::create);
        server.createContext("/nimserver/user/refreshToken.action", this::refresh);
        server.start();
    }

    void stop() {
        server.stop(0);
    }

    private void create(HttpExchange ex) throws IOException {
        Map<String, String> f = Http.form(ex);
        String accid = f.get("accid");
        JSONObject r = new JSONObject();
        if (accid == null || accid.isEmpty()) {
            r.put("code", 414);
            r.put("desc", "parameter error");
        } else {
            String token = cloud.createAccount(accid, f.get("name"), f.get("token"));
            if (token == null) {
                r.put("code", 414);
                r.put("desc", "already register");
            } else {
                r.put("code", 200);
                r.put("info", info(accid, token));
            }
        }
        Http.json(ex, r);
    }

    private void refresh(HttpExchange ex) throws IOException {
        String accid = Http.form(ex).get("accid");
        String token = accid == null ? null : cloud.refreshToken(accid);
        JSONObject r = new JSONObject();
        if (token == null) {
            r.put("code", 414);
            r.put("desc", "no such account");
        } else {
            r.put("code", 200);
            r.put("info", info(accid, token));
        }
        Http.json(ex, r);
    }

    private static JSONObject info(String accid, String token) {
        JSONObject i = new JSONObject();
        i.put("accid", accid);
        i.put("token", token);
        return i;
    }
}
