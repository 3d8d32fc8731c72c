// Part of the stand-in servers (stubs/server): small HTTP helpers shared by the NIM server API,
// the platform API and the update server stand-ins.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

final class Http {
    private Http() {
    }

    static HttpServer listen(String origin) throws IOException {
        URI u = URI.create(origin);
        HttpServer s = HttpServer.create(new InetSocketAddress(u.getHost(), u.getPort()), 0);
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in " + origin);
            t.setDaemon(true);
            return t;
        }));
        return s;
    }

    /** Form fields of the query string and of an application/x-www-form-urlencoded body. */
    static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> f = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), f);
        try (InputStream in = ex.getRequestBody()) {
            parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), f);
        }
        return f;
    }

    private static void parse(String s, Map<String, String> f) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                f.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static void json(HttpExchange ex, Object json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8",
                com.alibaba.fastjson.JSON.toJSONString(json).getBytes(StandardCharsets.UTF_8));
    }
}
