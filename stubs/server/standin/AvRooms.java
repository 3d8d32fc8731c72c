// Stand-in for the IM cloud's multi-member AV rooms: unique room names, join (answered with a room
// server answer: channel id, tokens, quality limit), leave, member events and the relay of the RTC
// engines' signalling between the members of a room.
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Ops (body → reply data): "av.create" {name, ext} → {name}; 417 when the name exists.
 * "av.join" {name} → {answer: room server answer (JSON text), uid, members: [{account, uid}]};
 * 404 for an unknown room. "av.leave" {name} → {}; 404 when not in it. "av.signal" {name, to, msg}
 * → {}; to 0 means every other member, else that member's uid.
 * Events to the other members: "av.joined" {name, account, uid}, "av.left" {name, account, uid,
 * event}, "av.signal" {name, from, msg}.
 */
public final class AvRooms {
    /** Highest video quality level the room server allows (its quality_level_limit). */
    static final int QUALITY_LEVEL_LIMIT = 4;

    private static final AtomicLong CHANNELS = new AtomicLong(System.currentTimeMillis() / 1000 * 1000);

    private final ImCloud cloud;
    private final String relayAddress;
    private final Map<String, Room> rooms = new HashMap<>();

    private static final class Room {
        final long cid = CHANNELS.incrementAndGet();
        final String token = UUID.randomUUID().toString();
        final Map<String, Long> members = new LinkedHashMap<>();
        long nextUid = 1;
    }

    /** relayAddress: host:port of the RTC servers that the join answer names. */
    public AvRooms(ImCloud cloud, String relayAddress) {
        this.cloud = cloud;
        this.relayAddress = relayAddress;
        cloud.register("av.create", this::create);
        cloud.register("av.join", this::join);
        cloud.register("av.leave", this::leave);
        cloud.register("av.signal", this::signal);
    }

    private synchronized JSONObject create(String account, JSONObject body) throws ImCloud.Failure {
        String name = body.getString("name");
        if (name == null || name.isEmpty()) {
            throw new ImCloud.Failure(414, "room name is empty");
        }
        if (rooms.containsKey(name)) {
            throw new ImCloud.Failure(417, "room exists");
        }
        rooms.put(name, new Room());
        JSONObject data = new JSONObject();
        data.put("name", name);
        return data;
    }

    private synchronized JSONObject join(String account, JSONObject body) throws ImCloud.Failure {
        String name = body.getString("name");
        Room room = rooms.get(name);
        if (room == null) {
            throw new ImCloud.Failure(404, "room not found");
        }
        JSONArray others = new JSONArray();
        for (Map.Entry<String, Long> m : room.members.entrySet()) {
            if (!m.getKey().equals(account)) {
                JSONObject member = new JSONObject();
                member.put("account", m.getKey());
                member.put("uid", m.getValue());
                others.add(member);
            }
        }
        Long uid = room.members.get(account);
        if (uid == null) {
            uid = room.nextUid++;
            room.members.put(account, uid);
        }
        JSONObject event = new JSONObject();
        event.put("type", "av.joined");
        event.put("name", name);
        event.put("account", account);
        event.put("uid", uid);
        pushToOthers(room, account, event);

        JSONObject data = new JSONObject();
        data.put("answer", answer(room).toJSONString());
        data.put("uid", uid);
        data.put("members", others);
        return data;
    }

    /** The room server's answer for room, in the form the engine's RoomServerConfig reads. */
    private JSONObject answer(Room room) {
        JSONArray turn = new JSONArray();
        JSONArray group = new JSONArray();
        group.add(relayAddress);
        turn.add(group);
        JSONObject ips = new JSONObject();
        ips.put("turnaddrs", turn);
        ips.put("token", RtcServers.roomToken(room.cid));
        JSONObject config = new JSONObject();
        config.put("quality_level_limit", QUALITY_LEVEL_LIMIT);
        JSONObject answer = new JSONObject();
        answer.put("code", 200);
        answer.put("cid", room.cid);
        answer.put("token", room.token);
        answer.put("ips", ips);
        answer.put("config", config);
        return answer;
    }

    private synchronized JSONObject leave(String account, JSONObject body) throws ImCloud.Failure {
        String name = body.getString("name");
        Room room = rooms.get(name);
        Long uid = room == null ? null : room.members.remove(account);
        if (uid == null) {
            throw new ImCloud.Failure(404, "not in room");
        }
        JSONObject event = new JSONObject();
        event.put("type", "av.left");
        event.put("name", name);
        event.put("account", account);
        event.put("uid", uid);
        event.put("event", 0);
        pushToOthers(room, account, event);
        if (room.members.isEmpty()) {
            rooms.remove(name);
        }
        return new JSONObject();
    }

    private synchronized JSONObject signal(String account, JSONObject body) throws ImCloud.Failure {
        String name = body.getString("name");
        Room room = rooms.get(name);
        Long from = room == null ? null : room.members.get(account);
        if (from == null) {
            throw new ImCloud.Failure(404, "not in room");
        }
        long to = body.getLongValue("to");
        JSONObject event = new JSONObject();
        event.put("type", "av.signal");
        event.put("name", name);
        event.put("from", from);
        event.put("msg", body.getString("msg"));
        for (Map.Entry<String, Long> m : room.members.entrySet()) {
            if (!m.getKey().equals(account) && (to == 0 || to == m.getValue())) {
                cloud.push(m.getKey(), event);
            }
        }
        return new JSONObject();
    }

    private void pushToOthers(Room room, String account, JSONObject event) {
        for (String member : room.members.keySet()) {
            if (!member.equals(account)) {
                cloud.push(member, event);
            }
        }
    }
}
