// Stand-in for the meeting platform's server API (/neteasy163/*): form fields carry AES/ECB/PKCS5
// encrypted JSON in Base64; the blacklist check reads the IM cloud stand-in's state.
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PlatformApi {
    static final int BAD_REQUEST = 3029;

    private final HttpServer server;
    private final ImCloud cloud;
    private final SecretKeySpec key;
    /** What updateTeamNick, deleteTeam, grouptalk and uploadLog were sent: "name {json}". */
    private final List<String> records = Collections.synchronizedList(new ArrayList<>());

    PlatformApi(String origin, String aesKey, ImCloud cloud) throws IOException {
        this.cloud = cloud;
        key = new SecretKeySpec(aesKey.getBytes(StandardCharsets.UTF_8), "AES");
        server = Http.listen(origin);
        server.createContext("/", this::serve);
        server.start();
    }

    void stop() {
        server.stop(0);
    }

    public List<String> records() {
        return records;
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
        Map<String, String> form = Http.form(ex);
        JSONObject r = new JSONObject();
        switch (path) {
            case "/neteasy163/findBlackList": {
                JSONObject req = decrypt(form.get("findBlackListRequest"));
                Boolean black = req == null ? null
                        : cloud.inOwnersBlacklist(req.getString("groupid"), req.getString("accid"));
                if (black == null || req.getString("accid") == null) {
                    r.put("returncode", BAD_REQUEST);
                    r.put("returndata", 0);
                } else {
                    r.put("returncode", 3028);
                    r.put("returndata", black ? 1 : 0);
                }
                break;
            }
            case "/neteasy163/updateTeamNick":
                record(r, "updateTeamNick", form.get("userNickRequest"), 3024, "accid", "nick");
                break;
            case "/neteasy163/deleteTeam":
                record(r, "deleteTeam", form.get("deleteTeamRequest"), 3026, "tid");
                break;
            case "/neteasy163/grouptalk":
                record(r, "grouptalk", form.get("grouptalkRequest"), 3022, "groupid", "cid");
                break;
            case "/neteasy163/uploadLog":
                record(r, "uploadLog", form.get("uploadLogRequest"), 3030, "accid", "log");
                break;
            default:
                Http.send(ex, 404, "text/plain", new byte[0]);
                return;
        }
        Http.json(ex, r);
    }

    private void record(JSONObject r, String name, String field, int okCode, String... required) {
        JSONObject req = decrypt(field);
        boolean ok = req != null;
        for (int i = 0; ok && i < required.length; i++) {
            ok = req.get(required[i]) != null;
        }
        if (ok) {
            records.add(name + " " + req.toJSONString());
        }
        r.put("returncode", ok ? okCode : BAD_REQUEST);
    }

    private JSONObject decrypt(String field) {
        if (field == null) {
            return null;
        }
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, key);
            byte[] plain = c.doFinal(Base64.getDecoder().decode(field.trim()));
            return JSON.parseObject(new String(plain, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }
}
