// Stand-in for the IM cloud that the IM SDK talks to: accounts, login sessions, users,
// friends, blacklists, teams, messages, custom notifications and per-session events, in memory.
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Wire: POST /{op} with a JSON body, header X-Session after login; answer {"code","data","message"}.
 * POST /events is the long poll of a session's events: {"code":200,"data":{"events":[...]}}, or 401
 * once the session is gone (kicked or logged out).
 */
public class ImCloud {
    public interface Op {
        Object handle(String account, JSONObject body) throws Failure;
    }

    public static class Failure extends Exception {
        final int code;

        public Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Team field ids of {"tinfo":{...}} and of member objects, shared with the SDK replacement. */
    static final int T_ID = 1, T_NAME = 3, T_CREATOR = 4, T_SELF = 12, T_TYPE = 14, T_LEVEL = 16,
            T_STATUS = 21, T_COUNT = 22, T_INVITE_MODE = 23, T_UPDATE = 101;
    static final int M_TID = 1, M_ACCOUNT = 3, M_NICK = 4, M_MUTE = 7, M_VALID = 9, M_JOIN = 10, M_TYPE = 12;
    /** Members a team holds (an advanced team can hold more than a meeting's 249 listeners). */
    static final int TEAM_LIMIT = 500;

    private static class Session {
        final String id;
        final String account;
        final LinkedBlockingQueue<JSONObject> events = new LinkedBlockingQueue<>();
        volatile boolean alive = true;

        Session(String id, String account) {
            this.id = id;
            this.account = account;
        }
    }

    private static class User {
        String token;
        String name;
        final Set<String> friends = new LinkedHashSet<>();
        final Set<String> blacklist = new LinkedHashSet<>();
    }

    private static class Member {
        final String account;
        String nick;
        final String type;
        final long joinTime = System.currentTimeMillis();

        Member(String account, String type) {
            this.account = account;
            this.type = type;
        }
    }

    private static class Team {
        final String id;
        String name;
        final String creator;
        final int type;
        final int inviteMode;
        long updateTime = System.currentTimeMillis();
        final Map<String, Member> members = new LinkedHashMap<>();

        Team(String id, String name, String creator, int type, int inviteMode) {
            this.id = id;
            this.name = name;
            this.creator = creator;
            this.type = type;
            this.inviteMode = inviteMode;
        }
    }

    private final Object lock = new Object();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Team> teams = new LinkedHashMap<>();
    private final Map<String, Op> ops = new HashMap<>();
    private long nextTeamId = 10001;
    private long nextMsgId = 1;
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "im-cloud");
        t.setDaemon(true);
        return t;
    });

    public ImCloud(URI url) throws IOException {
        server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.setExecutor(pool);
        server.createContext("/", this::serve);
        registerOps();
        server.start();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public void register(String op, Op handler) {
        synchronized (lock) {
            ops.put(op, handler);
        }
    }

    /** Queues event (it has "type") for every live session of account. */
    public void push(String account, JSONObject event) {
        synchronized (lock) {
            for (Session s : sessions.values()) {
                if (s.account.equals(account)) {
                    s.events.add(event);
                }
            }
        }
    }

    public boolean isOnline(String account) {
        synchronized (lock) {
            for (Session s : sessions.values()) {
                if (s.account.equals(account)) {
                    return true;
                }
            }
            return false;
        }
    }

    // ---- accounts, shared with the NIM server API ----

    /** Makes an account; returns its token, or null when it exists. */
    String createAccount(String accid, String name, String token) {
        synchronized (lock) {
            if (users.containsKey(accid)) {
                return null;
            }
            User u = new User();
            u.name = name;
            u.token = token != null && !token.isEmpty() ? token : UUID.randomUUID().toString().replace("-", "");
            users.put(accid, u);
            return u.token;
        }
    }

    /** Gives the account a new token; null when it does not exist. */
    String refreshToken(String accid) {
        synchronized (lock) {
            User u = users.get(accid);
            if (u == null) {
                return null;
            }
            u.token = UUID.randomUUID().toString().replace("-", "");
            return u.token;
        }
    }

    /** Whether account is in the blacklist of the creator of team tid; null when the team is unknown. */
    Boolean inOwnersBlacklist(String tid, String account) {
        synchronized (lock) {
            Team t = teams.get(tid);
            if (t == null) {
                return null;
            }
            User owner = users.get(t.creator);
            return owner != null && owner.blacklist.contains(account);
        }
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        JSONObject answer;
        try {
            String op = ex.getRequestURI().getPath().replaceAll("^/+", "");
            JSONObject body;
            try (InputStream in = ex.getRequestBody()) {
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                body = text.isEmpty() ? new JSONObject() : JSON.parseObject(text);
            }
            String sessionId = ex.getRequestHeaders().getFirst("X-Session");
            answer = dispatch(op, sessionId, body == null ? new JSONObject() : body);
        } catch (Exception e) {
            answer = reply(500, null, String.valueOf(e));
        }
        byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject reply(int code, Object data, String message) {
        JSONObject r = new JSONObject();
        r.put("code", code);
        r.put("data", data);
        r.put("message", message);
        return r;
    }

    private JSONObject dispatch(String op, String sessionId, JSONObject body) throws InterruptedException {
        if ("login".equals(op)) {
            return login(body);
        }
        Session s;
        Op handler;
        synchronized (lock) {
            s = sessionId == null ? null : sessions.get(sessionId);
            handler = ops.get(op);
        }
        if ("events".equals(op)) {
            return events(sessionId);
        }
        if (s == null) {
            return reply(401, null, "no session");
        }
        if ("logout".equals(op)) {
            synchronized (lock) {
                sessions.remove(s.id);
                s.alive = false;
            }
            return reply(200, new JSONObject(), null);
        }
        if (handler == null) {
            return reply(404, null, "unknown op " + op);
        }
        try {
            Object data = handler.handle(s.account, body);
            return reply(200, data == null ? new JSONObject() : data, null);
        } catch (Failure f) {
            return reply(f.code, null, f.getMessage());
        }
    }

    private final Map<String, Session> ended = new HashMap<>();

    private JSONObject login(JSONObject body) {
        String account = body.getString("account");
        String token = body.getString("token");
        List<Session> kicked = new ArrayList<>();
        Session s;
        synchronized (lock) {
            User u = account == null ? null : users.get(account);
            if (u == null || !u.token.equals(token)) {
                return reply(302, null, "wrong account or token");
            }
            for (Session old : new ArrayList<>(sessions.values())) {
                if (old.account.equals(account)) {
                    sessions.remove(old.id);
                    old.alive = false;
                    ended.put(old.id, old);
                    kicked.add(old);
                }
            }
            s = new Session(UUID.randomUUID().toString(), account);
            sessions.put(s.id, s);
        }
        for (Session old : kicked) {
            JSONObject kick = new JSONObject();
            kick.put("type", "kick");
            old.events.add(kick);
        }
        JSONObject data = new JSONObject();
        data.put("session", s.id);
        data.put("account", account);
        return reply(200, data, null);
    }

    private JSONObject events(String sessionId) throws InterruptedException {
        Session s;
        synchronized (lock) {
            s = sessions.get(sessionId);
            if (s == null) {
                // a kicked session still gets what was queued for it (its kick event), then 401
                s = ended.remove(sessionId);
                if (s == null || s.events.isEmpty()) {
                    return reply(401, null, "no session");
                }
            }
        }
        JSONArray list = new JSONArray();
        JSONObject first = s.events.poll(20, TimeUnit.SECONDS);
        if (first != null) {
            list.add(first);
            JSONObject e;
            while ((e = s.events.poll()) != null) {
                list.add(e);
            }
        }
        JSONObject data = new JSONObject();
        data.put("events", list);
        return reply(200, data, null);
    }

    // ---- ops of the IM SDK ----

    private void registerOps() {
        register("sync", (me, b) -> {
            synchronized (lock) {
                JSONObject data = new JSONObject();
                User u = users.get(me);
                data.put("friends", new JSONArray(new ArrayList<>(u.friends)));
                data.put("blacklist", new JSONArray(new ArrayList<>(u.blacklist)));
                JSONArray ts = new JSONArray();
                for (Team t : teams.values()) {
                    if (t.members.containsKey(me)) {
                        ts.add(teamJson(t, me, true));
                    }
                }
                data.put("teams", ts);
                return data;
            }
        });
        register("user.fetch", (me, b) -> {
            synchronized (lock) {
                JSONArray list = new JSONArray();
                for (Object o : b.getJSONArray("accounts")) {
                    User u = users.get(String.valueOf(o));
                    if (u != null) {
                        JSONObject j = new JSONObject();
                        j.put("account", o);
                        j.put("name", u.name);
                        list.add(j);
                    }
                }
                JSONObject data = new JSONObject();
                data.put("users", list);
                return data;
            }
        });
        register("user.update", (me, b) -> {
            synchronized (lock) {
                if (b.containsKey("name")) {
                    users.get(me).name = b.getString("name");
                }
                return null;
            }
        });
        register("friend.add", (me, b) -> {
            String other = b.getString("account");
            synchronized (lock) {
                User o = users.get(other);
                if (o == null || other.equals(me)) {
                    throw new Failure(404, "no such account");
                }
                users.get(me).friends.add(other);
                o.friends.add(me);
            }
            push(other, event("friend.add", "account", me));
            return null;
        });
        register("friend.delete", (me, b) -> {
            String other = b.getString("account");
            synchronized (lock) {
                User o = users.get(other);
                if (!users.get(me).friends.remove(other)) {
                    throw new Failure(404, "not a friend");
                }
                if (o != null) {
                    o.friends.remove(me);
                }
            }
            push(other, event("friend.delete", "account", me));
            return null;
        });
        register("black.add", (me, b) -> {
            synchronized (lock) {
                if (!users.containsKey(b.getString("account"))) {
                    throw new Failure(404, "no such account");
                }
                users.get(me).blacklist.add(b.getString("account"));
                return null;
            }
        });
        register("black.remove", (me, b) -> {
            synchronized (lock) {
                users.get(me).blacklist.remove(b.getString("account"));
                return null;
            }
        });
        register("notify.send", (me, b) -> {
            String to = b.getString("to");
            JSONObject e = event("notify", "from", me);
            e.put("sessionId", me);
            e.put("content", b.getString("content"));
            synchronized (lock) {
                if (!users.containsKey(to)) {
                    throw new Failure(404, "no such account");
                }
                if (!b.getBooleanValue("onlineOnly") || isOnline(to)) {
                    push(to, e);
                }
            }
            return null;
        });
        register("msg.send", (me, b) -> {
            String tid = b.getString("sessionId");
            List<String> to;
            synchronized (lock) {
                Team t = teams.get(tid);
                if (t == null || !t.members.containsKey(me)) {
                    throw new Failure(803, "not in team");
                }
                to = new ArrayList<>(t.members.keySet());
            }
            JSONObject m = message(me, tid, "text");
            m.put("content", b.getString("content"));
            for (String a : to) {
                if (!a.equals(me)) {
                    push(a, m);
                }
            }
            JSONObject data = new JSONObject();
            data.put("uuid", m.getString("uuid"));
            return data;
        });
        register("team.create", (me, b) -> {
            JSONObject data = new JSONObject();
            Team t;
            List<String> failed = new ArrayList<>();
            synchronized (lock) {
                t = new Team(String.valueOf(nextTeamId++), b.getString("name"), me,
                        b.getIntValue("type"), b.getIntValue("inviteMode"));
                t.members.put(me, new Member(me, "owner"));
                for (Object o : b.getJSONArray("members")) {
                    String a = String.valueOf(o);
                    if (users.containsKey(a) && t.members.size() < TEAM_LIMIT) {
                        t.members.putIfAbsent(a, new Member(a, "normal"));
                    } else if (!t.members.containsKey(a)) {
                        failed.add(a);
                    }
                }
                teams.put(t.id, t);
                data.put("team", teamJson(t, me, true));
                data.put("failed", failed);
            }
            List<String> added = new ArrayList<>(t.members.keySet());
            added.remove(me);
            teamChanged(t, me, null);
            if (!added.isEmpty()) {
                notification(t, me, "InviteMember", added);
            }
            return data;
        });
        register("team.search", (me, b) -> {
            synchronized (lock) {
                Team t = teams.get(b.getString("tid"));
                if (t == null) {
                    throw new Failure(803, "team does not exist");
                }
                JSONObject data = new JSONObject();
                data.put("team", teamJson(t, me, false));
                return data;
            }
        });
        register("team.join", (me, b) -> {
            Team t;
            JSONObject data = new JSONObject();
            synchronized (lock) {
                t = teams.get(b.getString("tid"));
                if (t == null) {
                    throw new Failure(803, "team does not exist");
                }
                if (t.members.containsKey(me)) {
                    throw new Failure(809, "already in team");
                }
                if (t.members.size() >= TEAM_LIMIT) {
                    throw new Failure(802, "team is full");
                }
                t.members.put(me, new Member(me, "normal"));
                t.updateTime = System.currentTimeMillis();
                data.put("team", teamJson(t, me, true));
            }
            teamChanged(t, me, null);
            notification(t, me, "PassTeamApply", listOf(me));
            return data;
        });
        register("team.dismiss", (me, b) -> {
            Team t;
            synchronized (lock) {
                t = teams.get(b.getString("tid"));
                if (t == null) {
                    throw new Failure(803, "team does not exist");
                }
                if (!t.creator.equals(me)) {
                    throw new Failure(802, "only the owner dismisses");
                }
                teams.remove(t.id);
            }
            for (String a : new ArrayList<>(t.members.keySet())) {
                if (!a.equals(me)) {
                    push(a, event("team.remove", "tid", t.id));
                }
            }
            return null;
        });
        register("team.quit", (me, b) -> {
            Team t;
            synchronized (lock) {
                t = teams.get(b.getString("tid"));
                if (t == null || !t.members.containsKey(me)) {
                    throw new Failure(804, "not in team");
                }
                if (t.creator.equals(me)) {
                    throw new Failure(802, "the owner can not quit");
                }
                t.members.remove(me);
                t.updateTime = System.currentTimeMillis();
            }
            JSONObject removed = event("team.member.remove", "tid", t.id);
            removed.put("accounts", listOf(me));
            for (String a : memberAccounts(t)) {
                push(a, removed);
            }
            teamChanged(t, null, null);
            notification(t, me, "LeaveTeam", listOf(me));
            return null;
        });
        // the owner removes members (as the platform's admin does): they and the team are told
        register("team.kick", (me, b) -> {
            Team t;
            List<String> out = new ArrayList<>();
            synchronized (lock) {
                t = teams.get(b.getString("tid"));
                if (t == null || !t.creator.equals(me)) {
                    throw new Failure(802, "only the owner removes members");
                }
                for (Object o : b.getJSONArray("accounts")) {
                    if (!me.equals(o) && t.members.remove(String.valueOf(o)) != null) {
                        out.add(String.valueOf(o));
                    }
                }
                t.updateTime = System.currentTimeMillis();
            }
            JSONObject removed = event("team.member.remove", "tid", t.id);
            removed.put("accounts", out);
            JSONObject m = message(me, t.id, "notification");
            m.put("notificationType", "KickMember");
            m.put("targets", out);
            List<String> told = memberAccounts(t);
            told.addAll(out);
            for (String a : told) {
                push(a, removed);
                push(a, m);
            }
            teamChanged(t, null, null);
            return null;
        });
        register("team.members", (me, b) -> {
            synchronized (lock) {
                Team t = teams.get(b.getString("tid"));
                if (t == null || !t.members.containsKey(me)) {
                    throw new Failure(804, "not in team");
                }
                JSONObject data = new JSONObject();
                data.put("tinfo", tinfo(t, me));
                data.put("members", membersJson(t, t.members.keySet()));
                return data;
            }
        });
        register("team.nick", (me, b) -> {
            Team t;
            synchronized (lock) {
                t = teams.get(b.getString("tid"));
                if (t == null || !t.members.containsKey(me)) {
                    throw new Failure(804, "not in team");
                }
                t.members.get(me).nick = b.getString("nick");
            }
            teamChanged(t, null, listOf(me));
            return null;
        });
        register("team.rename", (me, b) -> {
            Team t;
            synchronized (lock) {
                t = teams.get(b.getString("tid"));
                if (t == null || !t.members.containsKey(me)) {
                    throw new Failure(804, "not in team");
                }
                t.name = b.getString("name");
                t.updateTime = System.currentTimeMillis();
            }
            teamChanged(t, null, new ArrayList<>());
            return null;
        });
    }

    private static List<String> listOf(String a) {
        List<String> l = new ArrayList<>();
        l.add(a);
        return l;
    }

    private List<String> memberAccounts(Team t) {
        synchronized (lock) {
            return new ArrayList<>(t.members.keySet());
        }
    }

    private static JSONObject event(String type, String key, Object value) {
        JSONObject e = new JSONObject();
        e.put("type", type);
        e.put(key, value);
        return e;
    }

    private JSONObject message(String from, String tid, String msgType) {
        JSONObject m = new JSONObject();
        m.put("type", "msg");
        synchronized (lock) {
            m.put("uuid", "m" + (nextMsgId++));
        }
        m.put("from", from);
        m.put("sessionId", tid);
        m.put("sessionType", "Team");
        m.put("msgType", msgType);
        m.put("time", System.currentTimeMillis());
        return m;
    }

    /** Tells every member except skip the team's info; with members, also those members (null: all). */
    private void teamChanged(Team t, String skip, List<String> members) {
        for (String a : memberAccounts(t)) {
            if (a.equals(skip)) {
                continue;
            }
            JSONObject e = new JSONObject();
            e.put("type", "team.update");
            synchronized (lock) {
                e.put("tinfo", tinfo(t, a));
                e.put("members", membersJson(t, members == null ? t.members.keySet() : members));
            }
            push(a, e);
        }
    }

    /** A team notification message of the given kind to every member. */
    private void notification(Team t, String from, String kind, List<String> targets) {
        JSONObject m = message(from, t.id, "notification");
        m.put("notificationType", kind);
        m.put("targets", targets);
        for (String a : memberAccounts(t)) {
            push(a, m);
        }
    }

    private JSONObject teamJson(Team t, String me, boolean withMembers) {
        JSONObject j = new JSONObject();
        j.put("tinfo", tinfo(t, me));
        if (withMembers) {
            j.put("members", membersJson(t, t.members.keySet()));
        }
        return j;
    }

    private JSONObject tinfo(Team t, String me) {
        JSONObject f = new JSONObject();
        f.put(String.valueOf(T_ID), t.id);
        f.put(String.valueOf(T_NAME), t.name);
        f.put(String.valueOf(T_CREATOR), t.creator);
        f.put(String.valueOf(T_TYPE), String.valueOf(t.type));
        f.put(String.valueOf(T_LEVEL), TEAM_LIMIT);
        f.put(String.valueOf(T_STATUS), 1);
        f.put(String.valueOf(T_COUNT), t.members.size());
        f.put(String.valueOf(T_SELF), t.members.containsKey(me) ? 1 : 0);
        f.put(String.valueOf(T_INVITE_MODE), t.inviteMode);
        f.put(String.valueOf(T_UPDATE), t.updateTime);
        return f;
    }

    private JSONArray membersJson(Team t, Iterable<String> accounts) {
        JSONArray list = new JSONArray();
        for (String a : accounts) {
            Member m = t.members.get(a);
            if (m == null) {
                continue;
            }
            JSONObject f = new JSONObject();
            f.put(String.valueOf(M_TID), t.id);
            f.put(String.valueOf(M_ACCOUNT), m.account);
            f.put(String.valueOf(M_NICK), m.nick);
            f.put(String.valueOf(M_TYPE), m.type);
            f.put(String.valueOf(M_MUTE), 0);
            f.put(String.valueOf(M_VALID), 1);
            f.put(String.valueOf(M_JOIN), m.joinTime);
            list.add(f);
        }
        return list;
    }
}
