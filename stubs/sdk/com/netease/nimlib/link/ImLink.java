// Stand-in for the IM SDK's client link to its cloud: JSON over HTTP to the IM stand-in
// (stubs/server standin.ImCloud) at servers.properties im.url, events by long poll.
package com.netease.nimlib.link;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Wire: POST {im.url}/{op} with a JSON body; header "X-Session" after login.
 * Reply: {"code":int, "data":{...}, "message":"..."}. Events: POST {im.url}/events (long poll)
 * answers {"code":200,"data":{"events":[{"type":...},...]}}; code 401 ends the session.
 */
public final class ImLink {
    private static ImLink instance;

    private final String baseUrl;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService requests = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "im-link");
        t.setDaemon(true);
        return t;
    });
    /** One listener per type prefix; kept when NIMClient.init makes a new link. */
    private static final Map<String, EventListener> listeners = new LinkedHashMap<>();
    private volatile String account;
    private volatile String session;
    private Thread poller;

    private ImLink(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public static synchronized ImLink get() {
        return instance;
    }

    /** Drops any earlier link (its session and poller) and starts a new one on baseUrl; listeners stay. */
    public static synchronized ImLink reset(String baseUrl) {
        if (instance != null) {
            instance.close();
            instance.requests.shutdownNow();
        }
        instance = new ImLink(baseUrl);
        return instance;
    }

    public String account() {
        return account;
    }

    /** Sends op with body (fastjson) to the IM stand-in; reply on the main thread. */
    public void call(String op, JSONObject body, Reply reply) {
        final String sessionAtCall = session;
        requests.execute(() -> {
            int code;
            JSONObject data;
            Throwable error = null;
            try {
                JSONObject answer = post(op, body, sessionAtCall, 15000);
                code = answer.getIntValue("code");
                data = answer.getJSONObject("data");
                if (data == null) {
                    data = new JSONObject();
                }
            } catch (Throwable e) {
                code = 0;
                data = null;
                error = e;
            }
            final int c = code;
            final JSONObject d = data;
            final Throwable err = error;
            main.post(() -> {
                if (reply != null) {
                    reply.onReply(c, d, err);
                }
            });
        });
    }

    public interface Reply {
        void onReply(int code, JSONObject data, Throwable error);
    }

    /**
     * Listener for server events whose "type" starts with typePrefix; called on the main thread.
     * A later listener for the same prefix replaces the earlier one.
     */
    public void onEvent(String typePrefix, EventListener listener) {
        synchronized (listeners) {
            listeners.put(typePrefix, listener);
        }
    }

    public interface EventListener {
        void onEvent(JSONObject event);
    }

    /** Starts the session: later calls carry it, and a thread brings its events. */
    public synchronized void open(String account, String session) {
        close();
        this.account = account;
        this.session = session;
        Thread t = new Thread(() -> poll(session), "im-events");
        t.setDaemon(true);
        poller = t;
        t.start();
    }

    /** Ends the session locally; the poller stops. */
    public synchronized void close() {
        account = null;
        session = null;
        if (poller != null) {
            poller.interrupt();
            poller = null;
        }
    }

    private void poll(String mySession) {
        while (mySession.equals(session) && !Thread.currentThread().isInterrupted()) {
            try {
                JSONObject answer = post("events", new JSONObject(), mySession, 40000);
                if (answer.getIntValue("code") != 200) {
                    // the session is gone; ended after the events already handed to the main thread
                    main.post(() -> {
                        synchronized (this) {
                            if (mySession.equals(session)) {
                                account = null;
                                session = null;
                                poller = null;
                            }
                        }
                    });
                    return;
                }
                JSONArray events = answer.getJSONObject("data").getJSONArray("events");
                for (int i = 0; i < events.size(); i++) {
                    JSONObject event = events.getJSONObject(i);
                    main.post(() -> dispatch(mySession, event));
                }
            } catch (Throwable e) {
                if (!mySession.equals(session)) {
                    return;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    return;
                }
            }
        }
    }

    private void dispatch(String mySession, JSONObject event) {
        if (!mySession.equals(session)) {
            return;
        }
        String type = event.getString("type");
        List<EventListener> matched = new ArrayList<>();
        synchronized (listeners) {
            for (Map.Entry<String, EventListener> l : listeners.entrySet()) {
                if (type != null && type.startsWith(l.getKey())) {
                    matched.add(l.getValue());
                }
            }
        }
        for (EventListener l : matched) {
            l.onEvent(event);
        }
    }

    private JSONObject post(String op, JSONObject body, String sess, int readTimeout) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(baseUrl + "/" + op).openConnection();
        try {
            c.setRequestMethod("POST");
            c.setConnectTimeout(5000);
            c.setReadTimeout(readTimeout);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (sess != null) {
                c.setRequestProperty("X-Session", sess);
            }
            try (OutputStream out = c.getOutputStream()) {
                out.write(JSON.toJSONString(body == null ? new JSONObject() : body).getBytes(StandardCharsets.UTF_8));
            }
            c.getResponseCode();
            InputStream in = c.getErrorStream() != null ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int n;
            while ((n = in.read(b)) > 0) {
                buf.write(b, 0, n);
            }
            in.close();
            return JSON.parseObject(new String(buf.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            c.disconnect();
        }
    }
}
