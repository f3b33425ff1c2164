package org.garnorel.garnorel.server;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Stand-in for the conference server, which no registry serves: a small working replacement that
 * the tests and the example start in-process. It listens on loopback only, speaks version "2" of
 * the protocol, checks the groups' passwords, relays users, chat and the streams' signalling
 * (offer, answer, ice, abort, renegotiate, close) between its clients, and carries no media.
 */
public class ConferenceServer extends WebSocketServer {
    private static class Client {
        String id;
        String username;
        String group;
        boolean media = false;
    }

    private static class Up {
        final WebSocket owner;
        final Set<WebSocket> receivers = new HashSet<>();
        boolean answered = false;

        Up(WebSocket owner) {
            this.owner = owner;
        }
    }

    /** The messages received from all clients, in order. */
    public final List<JSONObject> received = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> passwords;
    private final Map<String, List<JSONObject>> history = new HashMap<>();
    private final Map<String, Up> streams = new HashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);

    /** port 0 takes any free one; passwords maps each group to its password. */
    public ConferenceServer(int port, Map<String, String> passwords) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        this.passwords = passwords;
    }

    /** Starts the server and gives its URL once it listens. */
    public String open() throws InterruptedException {
        start();
        started.await();
        return "ws://" + getAddress().getAddress().getHostAddress() + ":" + getPort() + "/";
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(new Client());
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
        e.printStackTrace();
        started.countDown();
    }

    /** Messages and departures are handled one at a time, under a lock of their own: stop() holds this. */
    @Override
    public void onMessage(WebSocket conn, String text) {
        synchronized (streams) {
            handle(conn, text);
        }
    }

    private void handle(WebSocket conn, String text) {
        final Client c = conn.getAttachment();
        try {
            final JSONObject m = new JSONObject(text);
            received.add(m);
            final String id = m.optString("id");
            final Up up = streams.get(id);
            switch (m.optString("type")) {
                case "handshake":
                    c.id = id;
                    send(conn, "type", "handshake", "version", new JSONArray().put("2"));
                    send(conn, "type", "ping");
                    break;
                case "join":
                    join(conn, c, m.optString("group"), m.optString("username"), m.optString("password"));
                    break;
                case "request":
                    c.media = false;
                    final JSONObject request = m.optJSONObject("request");
                    for (Iterator<String> i = request == null ? Collections.emptyIterator() : request.keys(); i.hasNext(); ) {
                        final JSONArray kinds = request.optJSONArray(i.next());
                        c.media |= kinds != null && kinds.length() > 0;
                    }
                    break;
                case "chat":
                    if (c.group == null) {
                        send(conn, "type", "usermessage", "kind", "error", "value", "Join a group first");
                        break;
                    }
                    m.put("source", c.id);
                    m.put("username", c.username);
                    if (m.isNull("dest")) {
                        history.get(c.group).add(m);
                    }
                    for (WebSocket o : members(c.group)) {
                        if (m.isNull("dest") || m.getString("dest").equals(client(o).id)) {
                            o.send(m.toString());
                        }
                    }
                    break;
                case "offer":
                    if (c.group == null || up != null && up.owner != conn) {
                        break;
                    }
                    final Up u = up != null ? up : new Up(conn);
                    streams.put(id, u);
                    u.answered = false;
                    u.receivers.clear();
                    for (WebSocket o : members(c.group)) {
                        if (o != conn && client(o).media) {
                            u.receivers.add(o);
                            send(o, "type", "offer", "id", id, "label", m.opt("label"), "sdp", m.opt("sdp"),
                                    "source", c.id, "username", c.username);
                        }
                    }
                    break;
                case "answer":
                    if (up != null && up.receivers.contains(conn) && !up.answered) {
                        up.answered = true;
                        send(up.owner, "type", "answer", "id", id, "sdp", m.opt("sdp"));
                    }
                    break;
                case "ice":
                    if (up != null && up.owner == conn) {
                        for (WebSocket o : up.receivers) {
                            send(o, "type", "ice", "id", id, "candidate", m.opt("candidate"));
                        }
                    } else if (up != null && up.receivers.contains(conn)) {
                        send(up.owner, "type", "ice", "id", id, "candidate", m.opt("candidate"));
                    }
                    break;
                case "abort":
                case "renegotiate":
                    if (up != null && up.receivers.contains(conn)) {
                        if (m.getString("type").equals("abort")) {
                            up.receivers.remove(conn);
                        }
                        send(up.owner, "type", m.getString("type"), "id", id);
                    }
                    break;
                case "close":
                    if (up != null && up.owner == conn) {
                        close(id);
                    }
                    break;
            }
        } catch (JSONException e) {
            onError(conn, e);
        }
    }

    private void join(WebSocket conn, Client c, String group, String username, String password) throws JSONException {
        final String expected = passwords.get(group);
        if (expected == null || !expected.equals(password)) {
            send(conn, "type", "joined", "kind", "fail", "group", group,
                    "value", expected == null ? "Unknown group" : "Wrong password");
            return;
        }
        c.group = group;
        c.username = username;
        history.putIfAbsent(group, new ArrayList<>());
        send(conn, "type", "joined", "kind", "join", "group", group, "username", username);
        for (WebSocket o : members(group)) {
            send(conn, "type", "user", "kind", "add", "id", client(o).id, "username", client(o).username);
            if (o != conn) {
                send(o, "type", "user", "kind", "add", "id", c.id, "username", username);
            }
        }
        for (JSONObject h : history.get(group)) {
            o(h, "type", "chathistory");
            conn.send(h.toString());
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (streams) {
            leave(conn);
        }
    }

    private void leave(WebSocket conn) {
        final Client c = conn.getAttachment();
        try {
            for (Up u : streams.values()) {
                u.receivers.remove(conn);
            }
            for (String id : new ArrayList<>(streams.keySet())) {
                if (streams.get(id).owner == conn) {
                    close(id);
                }
            }
            if (c.group != null) {
                for (WebSocket o : members(c.group)) {
                    send(o, "type", "user", "kind", "delete", "id", c.id);
                }
            }
        } catch (JSONException e) {
            onError(conn, e);
        }
    }

    private void close(String id) throws JSONException {
        for (WebSocket o : streams.remove(id).receivers) {
            send(o, "type", "close", "id", id);
        }
    }

    private static Client client(WebSocket conn) {
        return conn.getAttachment();
    }

    private List<WebSocket> members(String group) {
        final List<WebSocket> members = new ArrayList<>();
        for (WebSocket o : getConnections()) {
            if (o.isOpen() && group.equals(client(o).group)) {
                members.add(o);
            }
        }
        return members;
    }

    /** Puts the keys and values in turn; a null value is left out. */
    private static JSONObject o(JSONObject j, Object... keysAndValues) throws JSONException {
        for (int i = 0; i < keysAndValues.length; i += 2) {
            j.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return j;
    }

    private static void send(WebSocket conn, Object... keysAndValues) throws JSONException {
        conn.send(o(new JSONObject(), keysAndValues).toString());
    }
}
