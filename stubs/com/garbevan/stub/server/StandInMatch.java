/* Stand-in for the game's server (part of GameServerStandIn): its match side. The HTTP paths of
 * rooms and matches (/room/..., /match/...), the TCP back channel that pushes room events to the
 * members (lines of JSON, each ended by a zero byte; a client's first line names its session),
 * and the UDP match server that tells clients their address as seen from outside (NAT check),
 * hands each pair of players the other's address for hole punching and reports the pairing
 * result. Rooms, members and matches are kept in memory. */
package com.garbevan.stub.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class StandInMatch {

    /** The HTTP paths answered here. */
    public static final Set<String> PATHS = new HashSet<String>(Arrays.asList("/room/create", "/room/find",
            "/room/join", "/room/leave", "/room/lock", "/room/unlock", "/room/memberships", "/room/remove",
            "/room/show", "/match/start", "/match/find", "/match/finish"));

    /**
     * The back channel and the UDP match server listen on this loopback address, the value for
     * InternalSettings.mPrimaryHost: clients on this machine send from 127.0.0.1, and the SDK tells
     * the server's datagrams from those of its peers by their address.
     */
    public static final String HOST = "127.0.0.2";

    /** What the match side needs from the accounts of the HTTP stand-in. */
    public interface Accounts {
        /** Adds points to the grade point of the named user; its user JSON, or null if unknown. */
        JSONObject addGradePoint(String username, int points) throws JSONException;
    }

    private final Accounts mAccounts;
    private final SecureRandom mRandom = new SecureRandom();
    private ServerSocket mBackChannel;
    private DatagramSocket mUdp;

    private final Map<String, Room> mRooms = new LinkedHashMap<String, Room>();
    /** Session id to what is known of that client. */
    private final Map<String, Client> mClients = new HashMap<String, Client>();
    private final Map<String, Pair> mPairs = new HashMap<String, Pair>();
    private int mLastRoomId = 0;
    private int mLastMatchId = 0;
    private int mLastPairId = 0;

    private static class Client {
        String session;
        /** The id others know this client by: its membership id and pairing session. */
        String publicId;
        JSONObject user;
        /** Address of its UDP socket as the server sees it, and as the client reports it. */
        InetSocketAddress udp;
        String localEndpoint;
        OutputStream backChannel;
    }

    private static class Room {
        String id;
        String name;
        int lobbyId;
        int maxMembers;
        boolean isPublic;
        boolean locked;
        final List<Client> members = new ArrayList<Client>();
        JSONObject match;
    }

    private static class Pair {
        String id;
        Client[] clients = new Client[2];
        JSONObject[] reports = new JSONObject[2];
    }

    public StandInMatch(Accounts accounts) {
        mAccounts = accounts;
    }

    /** Opens the back channel (TCP) and the match server (UDP) on HOST, each at a free port. */
    public synchronized StandInMatch start() throws IOException {
        InetAddress host = InetAddress.getByName(HOST);
        mBackChannel = new ServerSocket(0, 50, host);
        mUdp = new DatagramSocket(new InetSocketAddress(host, 0));
        daemon(this::acceptBackChannels);
        daemon(this::receiveDatagrams);
        return this;
    }

    public synchronized void stop() {
        try {
            mBackChannel.close();
        } catch (IOException e) {
            // closing anyway
        }
        mUdp.close();
        for (Client client : mClients.values()) {
            closeQuietly(client.backChannel);
        }
    }

    /** The value for InternalSettings.mBackChannelPort. */
    public int getBackChannelPort() {
        return mBackChannel.getLocalPort();
    }

    /** The value for InternalSettings.mUdpPort. */
    public int getUdpPort() {
        return mUdp.getLocalPort();
    }

    /* HTTP */

    /**
     * The answer body of a /room/ or /match/ path for a known session whose user JSON is given,
     * or null for an unknown path.
     */
    public synchronized String answer(String path, String session, JSONObject user, Map<String, String> p)
            throws JSONException {
        Client me = client(session);
        me.user = user;
        if (path.equals("/room/create")) {
            return createRoom(me, p);
        }
        if (path.equals("/room/find")) {
            return findRooms(me, p);
        }
        if (path.equals("/match/find")) {
            Room room = roomOf(me);
            return room == null || room.match == null ? error("not_found", "match_notfound", "No match")
                    : ok("match", room.match);
        }
        Room room = mRooms.get(p.get("room"));
        if (room == null) {
            return error("not_found", "room_notfound", "Unknown room: " + p.get("room"));
        }
        switch (path) {
        case "/room/show":
            return ok("room", roomJson(room));
        case "/room/memberships":
            return ok("memberships", memberships(room));
        case "/room/join":
            return join(room, me);
        }
        if (!room.members.contains(me)) {
            return error("forbidden", "not_member", "Not a member of the room");
        }
        switch (path) {
        case "/room/leave":
            leave(room, me, "leave");
            return ok("memberships", memberships(room));
        case "/match/start":
            return startMatch(room, p);
        case "/match/finish":
            return finishMatch(room, p);
        }
        if (room.members.get(0) != me) {
            return error("forbidden", "not_owner", "Only the owner of the room may do this");
        }
        switch (path) {
        case "/room/lock":
        case "/room/unlock":
            room.locked = path.equals("/room/lock");
            return ok();
        case "/room/remove":
            for (Client member : new ArrayList<Client>(room.members)) {
                if (member != me && String.valueOf(member.user.optInt("id")).equals(p.get("user"))) {
                    leave(room, member, "remove");
                    return ok();
                }
            }
            return error("not_found", "user_notfound", "No such member: " + p.get("user"));
        }
        return null;
    }

    private String createRoom(Client me, Map<String, String> p) throws JSONException {
        int maxMembers = parseInt(p.get("max_members"), -1);
        if (maxMembers < 2) {
            return error("invalid_parameter", "max_members", "A room needs at least two members");
        }
        Room old = roomOf(me);
        if (old != null) {
            leave(old, me, "leave");
        }
        Room room = new Room();
        room.id = String.valueOf(++mLastRoomId);
        room.name = p.get("name");
        room.lobbyId = parseInt(p.get("lobby_id"), -1);
        room.maxMembers = maxMembers;
        room.isPublic = "true".equals(p.get("is_public"));
        room.members.add(me);
        mRooms.put(room.id, room);
        return ok("room", roomJson(room));
    }

    /**
     * The public rooms of the lobby that have room for another member, oldest first; locked ones
     * are listed as locked.
     */
    private String findRooms(Client me, Map<String, String> p) throws JSONException {
        int lobbyId = parseInt(p.get("lobby_id"), -1);
        int offset = parseInt(p.get("offset"), 0);
        int limit = parseInt(p.get("limit"), -1);
        JSONArray rooms = new JSONArray();
        int index = 0;
        for (Room room : mRooms.values()) {
            if (!room.isPublic || room.lobbyId != lobbyId || room.members.size() >= room.maxMembers
                    || room.id.equals(p.get("except"))) {
                continue;
            }
            if (index++ >= offset && (limit < 0 || rooms.length() < limit)) {
                rooms.put(roomJson(room));
            }
        }
        return ok("rooms", rooms);
    }

    private String join(Room room, Client me) throws JSONException {
        if (room.members.contains(me)) {
            return ok("memberships", memberships(room));
        }
        if (room.locked) {
            return error("forbidden", "room_locked", "The room is locked");
        }
        if (room.members.size() >= room.maxMembers) {
            return error("forbidden", "room_full", "The room is full");
        }
        Room old = roomOf(me);
        if (old != null) {
            leave(old, me, "leave");
        }
        room.members.add(me);
        push(room.members, event(room, "join", obj("membership", membership(me),
                "maxed_out", room.members.size() == room.maxMembers)));
        return ok("memberships", memberships(room));
    }

    /** Takes the member out and tells the others; an empty room is gone. */
    private void leave(Room room, Client member, String action) throws JSONException {
        room.members.remove(member);
        push(room.members, event(room, action, obj("membership", membership(member))));
        if (room.members.isEmpty()) {
            mRooms.remove(room.id);
        }
    }

    private String startMatch(Room room, Map<String, String> p) throws JSONException {
        if ("true".equals(p.get("lock"))) {
            room.locked = true;
        }
        JSONArray users = new JSONArray();
        for (Client member : room.members) {
            users.put(member.user);
        }
        room.match = obj("id", ++mLastMatchId, "room_id", room.id, "users", users, "start_at", now());
        push(room.members, event(room, "match_start", obj("match", room.match)));
        return ok("match", room.match);
    }

    /**
     * Adds the grade points to the named users (paired by position) and tells the members their
     * new grades.
     */
    private String finishMatch(Room room, Map<String, String> p) throws JSONException {
        if (room.match == null) {
            return error("not_found", "match_notfound", "No match is running in the room");
        }
        List<String> names = list(p.get("users"));
        List<String> points = list(p.get("grade_points"));
        if (names.size() != points.size()) {
            return error("invalid_parameter", "grade_points", "Users and grade points do not pair up");
        }
        Map<String, JSONObject> updated = new LinkedHashMap<String, JSONObject>();
        for (int i = 0; i < names.size(); i++) {
            JSONObject user = mAccounts.addGradePoint(names.get(i), parseInt(points.get(i), 0));
            if (user == null) {
                return error("not_found", "user_notfound", "Unknown user: " + names.get(i));
            }
            updated.put(names.get(i), user);
        }
        JSONArray users = new JSONArray();
        for (Client member : room.members) {
            String name = member.user.optString("username");
            if (updated.containsKey(name)) {
                member.user = updated.get(name);
            }
            users.put(member.user);
        }
        JSONObject match = room.match;
        match.put("users", users);
        match.put("end_at", now());
        room.match = null;
        push(room.members, event(room, "match_finish", obj("match", match)));
        return ok("match", match);
    }

    private Room roomOf(Client client) {
        for (Room room : mRooms.values()) {
            if (room.members.contains(client)) {
                return room;
            }
        }
        return null;
    }

    private JSONObject roomJson(Room room) throws JSONException {
        return obj("id", room.id, "name", room.name, "is_public", room.isPublic, "is_locked", room.locked,
                "max_members", room.maxMembers, "lobby_id", room.lobbyId, "memberships", memberships(room));
    }

    private JSONArray memberships(Room room) throws JSONException {
        JSONArray memberships = new JSONArray();
        for (Client member : room.members) {
            memberships.put(membership(member));
        }
        return memberships;
    }

    private JSONObject membership(Client client) throws JSONException {
        return obj("id", client.publicId, "ip", client.udp == null ? "" : client.udp.getAddress().getHostAddress(),
                "user", client.user);
    }

    private Client client(String session) {
        Client client = mClients.get(session);
        if (client == null) {
            client = new Client();
            client.session = session;
            client.publicId = token();
            mClients.put(session, client);
        }
        return client;
    }

    /* TCP back channel */

    private static JSONObject event(Room room, String action, JSONObject data) throws JSONException {
        return obj("topic", "/room/" + room.id + "/" + action, "data", data);
    }

    /** Sends the event as one line to each client that has a back channel. */
    private void push(List<Client> clients, JSONObject event) throws JSONException {
        byte[] line = obj("status", "ok", "events", new JSONArray().put(event)).toString().getBytes(StandardCharsets.UTF_8);
        for (Client client : clients) {
            if (client.backChannel != null) {
                try {
                    client.backChannel.write(line);
                    client.backChannel.write(0);
                    client.backChannel.flush();
                } catch (IOException e) {
                    closeQuietly(client.backChannel);
                    client.backChannel = null;
                }
            }
        }
    }

    private void acceptBackChannels() {
        while (!mBackChannel.isClosed()) {
            try {
                final Socket socket = mBackChannel.accept();
                daemon(() -> readBackChannel(socket));
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** The first line names the session that the channel serves; later lines ("noop") keep it alive. */
    private void readBackChannel(Socket socket) {
        try (InputStream in = socket.getInputStream()) {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            boolean named = false;
            int b;
            while ((b = in.read()) != -1) {
                if (b != 0) {
                    line.write(b);
                    continue;
                }
                if (!named && line.size() > 0) {
                    synchronized (this) {
                        Client client = client(line.toString(StandardCharsets.UTF_8.name()));
                        closeQuietly(client.backChannel);
                        client.backChannel = socket.getOutputStream();
                    }
                    named = true;
                }
                line.reset();
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    /* UDP match server */

    private void receiveDatagrams() {
        byte[] buffer = new byte[9216];
        while (!mUdp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                mUdp.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                synchronized (this) {
                    onDatagram(text, (InetSocketAddress) packet.getSocketAddress());
                }
            } catch (IOException | JSONException | RuntimeException e) {
                // a closed socket ends the loop; a bad datagram is dropped
            }
        }
    }

    /** Text commands; anything else (the first "{}", heartbeats) only keeps the NAT mapping open. */
    private void onDatagram(String text, InetSocketAddress from) throws IOException, JSONException {
        String[] words = text.trim().split(" ");
        switch (words[0]) {
        case "stun.start": // stun.start <local host>:<port> <session>
            if (words.length == 3) {
                Client client = client(words[2]);
                client.udp = from;
                client.localEndpoint = words[1];
                send(from, obj("do", "stun.ack", "you", endpoint(from)));
            }
            break;
        case "stun.ack":
            send(from, obj("do", "stun.symmetric"));
            break;
        case "stun.symmetric": { // stun.symmetric <host>:<port> as told in stun.ack
            Client client = clientAt(from);
            String verdict = words.length < 2 || !words[1].equals(endpoint(from)) ? "SYMMETRIC"
                    : client != null && endpoint(from).equals(client.localEndpoint) ? "NO_NAT" : "FULL_CONE";
            send(from, obj("do", "stun.done", "verdict", verdict));
            break;
        }
        case "pair.start": // pair.start <session> <public id of the opponent>
            if (words.length == 3) {
                startPair(words[1], words[2], from);
            }
            break;
        case "pair.report": // pair.report {"pair", "status", "session", ...}
            report(new JSONObject(text.substring("pair.report".length()).trim()));
            break;
        case "pair.delete": // pair.delete <session> <pair id>...
            for (int i = 2; i < words.length; i++) {
                deletePair(words[1], words[i]);
            }
            break;
        default:
            break;
        }
    }

    private void startPair(String session, String opponentId, InetSocketAddress from) throws IOException, JSONException {
        Client me = client(session);
        me.udp = from;
        Client opponent = null;
        for (Client client : mClients.values()) {
            if (client.publicId.equals(opponentId) && client.udp != null) {
                opponent = client;
            }
        }
        if (opponent == null || opponent == me) {
            send(from, obj("do", "pair.fail", "with", opponentId));
            return;
        }
        Pair pair = new Pair();
        pair.id = String.valueOf(++mLastPairId);
        pair.clients[0] = me;
        pair.clients[1] = opponent;
        mPairs.put(pair.id, pair);
        for (int i = 0; i < 2; i++) {
            Client other = pair.clients[1 - i];
            send(pair.clients[i].udp, obj("do", "p2p.punch.start", "pair", pair.id,
                    "opponent", obj("endpoint", endpoint(other.udp), "session", other.publicId)));
        }
    }

    /** When both sides have reported, both hear pair.done if both reached each other, else pair.fail. */
    private void report(JSONObject report) throws IOException, JSONException {
        Pair pair = mPairs.get(report.optString("pair"));
        if (pair == null) {
            return;
        }
        for (int i = 0; i < 2; i++) {
            if (pair.clients[i].session.equals(report.optString("session"))) {
                pair.reports[i] = report;
            }
        }
        if (pair.reports[0] == null || pair.reports[1] == null) {
            return;
        }
        boolean done = "ok".equals(pair.reports[0].optString("status")) && "ok".equals(pair.reports[1].optString("status"));
        for (int i = 0; i < 2; i++) {
            send(pair.clients[i].udp, obj("do", done ? "pair.done" : "pair.fail", "with", pair.clients[1 - i].publicId));
        }
    }

    private void deletePair(String session, String pairId) throws IOException, JSONException {
        Pair pair = mPairs.get(pairId);
        if (pair == null) {
            return;
        }
        for (int i = 0; i < 2; i++) {
            if (pair.clients[i].session.equals(session)) {
                mPairs.remove(pairId);
                Client other = pair.clients[1 - i];
                send(other.udp, obj("for", "pair.delete", "with", pair.clients[i].publicId));
            }
        }
    }

    private Client clientAt(InetSocketAddress address) {
        for (Client client : mClients.values()) {
            if (address.equals(client.udp)) {
                return client;
            }
        }
        return null;
    }

    private void send(InetSocketAddress to, JSONObject message) throws IOException, JSONException {
        message.put("status", "ok");
        byte[] bytes = message.toString().getBytes(StandardCharsets.UTF_8);
        mUdp.send(new DatagramPacket(bytes, bytes.length, to));
    }

    private static String endpoint(InetSocketAddress address) {
        return address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    /* Helpers */

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "stand-in match");
        thread.setDaemon(true);
        thread.start();
    }

    private static void closeQuietly(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                // gone already
            }
        }
    }

    private String token() {
        byte[] bytes = new byte[8];
        mRandom.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static List<String> list(String joined) {
        List<String> values = new ArrayList<String>();
        if (joined != null) {
            for (String value : joined.split(",")) {
                if (!value.trim().isEmpty()) {
                    values.add(value.trim());
                }
            }
        }
        return values;
    }

    private static JSONObject obj(Object... namesAndValues) throws JSONException {
        JSONObject json = new JSONObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            json.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return json;
    }

    private static String ok(Object... namesAndValues) throws JSONException {
        JSONObject json = obj(namesAndValues);
        json.put("status", "ok");
        return json.toString();
    }

    private static String error(String code, String subcode, String detail) throws JSONException {
        return obj("status", "error", "code", code, "subcode", subcode, "detail", detail).toString();
    }
}
