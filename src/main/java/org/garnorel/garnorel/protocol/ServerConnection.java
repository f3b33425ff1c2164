/*
 * Runs one client session of a signalling protocol over a WebSocket, with WebRTC peer connections
 * carrying the media. The constructor builds the peer connection factory and the socket, and
 * connect() opens the socket and sends a handshake. Until the server's handshake names version "2"
 * or "1", every other message is rejected. WSAdapter parses each text frame and passes it to
 * onMessage, which tracks the group, the user table and the ICE servers, and routes offer, answer,
 * ice, close and abort messages to UpStream and DownStream objects kept by stream id in the up and
 * down maps; every insertion into or removal from those maps happens under this object's lock.
 */
package org.garnorel.garnorel.protocol;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.BuiltinAudioDecoderFactoryFactory;
import org.webrtc.BuiltinAudioEncoderFactoryFactory;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SoftwareVideoEncoderFactory;
import org.webrtc.audio.JavaAudioDeviceModule;

public class ServerConnection {
    /**
     * Snapshot built by getState; users is a new list, so later changes to the user map don't show
     * in it.
     */
    public static class State {
        public String username;
        public String group;
        public ArrayList<User> users;
    }

    /**
     * Events go to the app through this; onConnected(true) follows an accepted handshake and
     * onConnected(false) follows any disconnect.
     */
    public interface Observer {
        void onConnected(boolean connected);
        void onError(Throwable e);
        void onJoined(String kind, String group, String message);
        void onUser(String kind, User user);
        void onChat(ChatMessage chatMessage);
        void onUsermessage(UserMessage m);
    }

    private static final String TAG = "Garnorel-protocol";
    /**
     * Client id sent in the handshake, made once per connection object by makeId.
     */
    private final String id;
    private final WebSocket ws;
    private final Observer observer;
    public PeerConnectionFactory factory;
    /**
     * Rebuilt from each join or change reply and null before joining and after any other joined
     * kind; each new peer connection is created with it.
     */
    private PeerConnection.RTCConfiguration rtcConfiguration;
    /**
     * Set only when the server's handshake names an accepted version; onMessage drops every other
     * message type while it is false.
     */
    private boolean handshakeDone = false;
    /**
     * Streams this client sends, keyed by the id makeId gave them.
     */
    public Map<String, UpStream> up;
    /**
     * Streams this client receives, keyed by the id carried in the server's offer.
     */
    public Map<String, DownStream> down;
    /**
     * Group members keyed by user id; user messages fill it and a fresh join clears it.
     */
    public Map<String, User> users;
    public String username;
    public String group;

    public ServerConnection(Context context, String url, Observer observer) throws IOException {
        // The EGL context is given only to the video decoder factory; encoding uses the software
        // encoder factory.
        final EglBase.Context eglBaseContext = EglBase.create().getEglBaseContext();
        final JavaAudioDeviceModule adm = JavaAudioDeviceModule.builder(context).createAudioDeviceModule();
        factory = PeerConnectionFactory.builder()
                .setAudioDeviceModule(adm)
                .setAudioDecoderFactoryFactory(new BuiltinAudioDecoderFactoryFactory())
                .setAudioEncoderFactoryFactory(new BuiltinAudioEncoderFactoryFactory())
                .setVideoEncoderFactory(new SoftwareVideoEncoderFactory())
                .setVideoDecoderFactory(new DefaultVideoDecoderFactory(eglBaseContext))
                .createPeerConnectionFactory();

        this.id = makeId();
        this.up = new HashMap<>();
        this.down = new HashMap<>();
        this.users = new HashMap<>();

        // Connect timeout of 20000 ms, or 20 seconds; the socket is only created here and opens in
        // connect().
        WebSocketFactory webSocketFactory = new WebSocketFactory()
                .setConnectionTimeout(20000);
        ws = webSocketFactory.createSocket(url);
        // The listener is attached before connect(), so every frame from the server reaches
        // onMessage.
        ws.addListener(new WSAdapter(this));

        this.observer = observer;
    }

    /**
     * Must run before any ServerConnection is constructed, because the constructor builds a
     * PeerConnectionFactory.
     */
    public static void initialize(Context c) {
        Log.d(TAG, "Initialise");

        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(c)
                .createInitializationOptions());
    }

    /**
     * Example: 16 random bytes encode to 22 Base64 characters once padding and line breaks are
     * turned off.
     */
    private static String makeId() {
        final byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        return new String(Base64.encode(b, Base64.NO_WRAP|Base64.NO_PADDING));
    }

    // unsynchronized: ws, handshakeDone, id
    public void connect() throws WebSocketException {
        // connect() blocks until the socket is open or throws, so the handshake is sent only on an
        // open socket.
        ws.connect();
        final Message m = new Message();
        m.type = "handshake";
        // Both protocol versions are offered, and onMessage accepts a server reply that names
        // either of them.
        m.version = new String[] {"2", "1"};
        m.id = id;
        send(m);
    }

    public void send(Message m) {
        final String s = m.toString();
        // join messages carry the password or token
        Log.d(TAG, "-> " + ("join".equals(m.type) ? "join" : s));
        ws.sendText(s);
    }

    /**
     * The guard checks group, which only the server's joined reply sets, so it applies once that
     * reply has arrived.
     */
    public void join(final String group, final String user, final String password, final String token) {
        if (this.group != null) {
            throw new Error("Cannot join multiple times");
        }

        // XXX: is it ok to overwrite 'username'?
        this.username = user;

        final Message m = new Message();
        m.type = "join";
        m.kind = "join";
        m.group = group;
        // && binds tighter than ||. Example: with no token the username is always set, even to
        // null; with token "t" and user "bob" it is set; with token "t" and user "" or null it is
        // left out.
        if (token == null || user != null && !user.equals("")) {
            m.username = user;
        }
        // An empty token counts as none, so the password is sent; otherwise the token is sent and
        // the password is dropped.
        if (token == null || token.equals("")) {
            m.password = password;
        } else {
            m.token = token;
        }

        send(m);
    }

    /**
     * When audio is true the request maps the empty-string key to ["audio"]; when false an empty
     * object is sent.
     */
    public void request(boolean audio) {
        JSONObject j = new JSONObject();
        if (audio) {
            try {
                j.put("", new JSONArray(new String[] { "audio" }));
            } catch(JSONException e) {
                Log.wtf(TAG,"build array", e);
            }
        }

        final Message m = new Message();
        m.type = "request";
        m.request = j;

        send(m);
    }

    /**
     * The username sent is the one held now, which the last joined reply may have replaced.
     */
    public void chat(final String kind, final String dest, final String s) {
        final Message m = new Message();
        m.type = "chat";
        m.kind = kind;
        m.dest = dest;
        m.username = this.username;
        m.value = s;
        send(m);
    }

    /**
     * The disconnect reaches WSAdapter.onDisconnected, which closes the up streams and reports
     * onConnected(false).
     */
    public void close() {
        ws.disconnect();
    }

    /**
     * Each entry must have a urls array, or getJSONArray throws. username and credential are
     * optional: optString returns "" when a key is absent, so the blank checks skip the setters.
     * Example: {"urls":["stun:x"]} gives a server with one URL and no credentials.
     */
    ArrayList<PeerConnection.IceServer> getIceServers(JSONArray json) throws JSONException {
        ArrayList<PeerConnection.IceServer> iceServers = new ArrayList<PeerConnection.IceServer>();
        for(int i = 0; i < json.length(); i++) {
            JSONObject s = json.getJSONObject(i);
            JSONArray urls = s.getJSONArray("urls");
            ArrayList<String> u = new ArrayList<String>();
            for(int j = 0; j < urls.length(); j++) {
                u.add(urls.getString(j));
            }

            PeerConnection.IceServer.Builder b = PeerConnection.IceServer.builder(u);
            String name = s.optString("username");
            if(!name.equals(""))
                b.setUsername(name);
            String credentials = s.optString("credential");
            if(!credentials.equals(""))
                b.setPassword(credentials);
            iceServers.add(b.createIceServer());
        }
        return iceServers;
    }

    PeerConnection.RTCConfiguration getRTCConfiguration(JSONObject json) throws JSONException {
        // A joined reply without an RTC configuration gives an empty server list; a configuration
        // lacking iceServers throws, and onMessage falls back to an empty list.
        if (json == null) {
            return new PeerConnection.RTCConfiguration(new ArrayList<>());
        }
        JSONArray iceServers = json.getJSONArray("iceServers");

        return new PeerConnection.RTCConfiguration(getIceServers(iceServers));
    }

    public void onMessage(Message m) {
        Log.d(TAG, "<- " + m);
        // A message without a type is reported as an error and dropped.
        if (m.type == null) {
            onError(new Error("No type in message"));
            return;
        }

        if (m.type.equals("handshake")) {
            if(m.version != null) {
                // Any entry may match. Example: ["3","2"] is accepted at its second entry; null or
                // ["3"] ends in an error and handshakeDone stays false.
                for(int i = 0; i < m.version.length; i++) {
                    if (m.version[i].equals("2") ||
                            m.version[i].equals("1")) {
                        handshakeDone = true;
                        observer.onConnected(true);
                        return;
                    }
                }
            }
            onError(new Error("Unexpected protocol version"));
            return;
        }

        // Every non-handshake type arriving before an accepted handshake is dropped with an error.
        if (!handshakeDone) {
            onError(new Error("Server didn't handshake"));
            return;
        }

        if (m.type.equals("ping")) {
            final Message pong = new Message();
            pong.type = "pong";
            send(pong);
        } else if (m.type.equals("joined")) {
            // join and change both update group, username and the ICE setup; only a fresh join
            // clears the user table, so a change keeps the members already known.
            if (m.kind.equals("join") || m.kind.equals("change")) {
                this.group = m.group;
                this.username = m.username;
                if (m.kind.equals("join")) {
                    users.clear();
                }
                try {
                    rtcConfiguration = getRTCConfiguration(m.rtcConfiguration);
                } catch (JSONException e) {
                    Log.w(TAG, "Couldn't get RTC configuration", e);
                    rtcConfiguration = new PeerConnection.RTCConfiguration(new ArrayList<>());
                }
            } else {
                // Any other joined kind resets the group state and the configuration used for new
                // peer connections.
                this.group = null;
                this.username = null;
                users.clear();
                this.rtcConfiguration = null;
            }

            // The value is turned into a string for the observer; a null value stays null.
            final String s = m.value != null ? m.value.toString(): null;
            observer.onJoined(m.kind, m.group, s);
        } else if (m.type.equals("offer")) {
            // An offer under an id this client sends on is refused with an abort, and no receiving
            // stream is made.
            final UpStream u = up.get(m.id);
            if (u != null) {
                Log.w(TAG, "Got offer for my own stream");
                sendAbort(m.id);
                return;
            }

            // The stream named in replace is closed before the new one is found or made.
            if (m.replace != null) {
                closeDownStream(m.replace);
            }

            // A repeat offer for a known id renegotiates the existing stream; otherwise a new one
            // is created with the current rtcConfiguration.
            DownStream d = down.get(m.id);
            if (d == null) {
                d = makeDownStream(m.id, m.label);
            }
            d.onOffer(m.sdp);
        } else if (m.type.equals("answer")) {
            final UpStream u = up.get(m.id);
            if (u == null) {
                Log.w(TAG, "answer for unknown stream");
                return;
            }
            u.onAnswer(m.sdp);
        } else if (m.type.equals("ice")) {
            // Candidates are matched against sent streams first, then received ones.
            Stream s = up.get(m.id);
            if (s == null) {
                s = down.get(m.id);
            }
            if (s == null) {
                Log.w(TAG, "ice for unknown stream");
                return;
            }
            s.onRemoteIce(m.candidate);
        } else if (m.type.equals("close")) {
            // close from the server targets a received stream and abort targets a sent stream;
            // both close locally and send nothing back.
            closeDownStream(m.id);
        } else if (m.type.equals("abort")) {
            closeUpStream(m.id);
        } else if (m.type.equals("renegotiate")) {
            // Only sent streams are renegotiated; restartIce leads WebRTC to signal that
            // renegotiation is needed, which calls negotiate and sends a new offer.
            final Stream s = up.get(m.id);
            if (s == null) {
                Log.w(TAG, "renegotiate for unknown stream");
                return;
            }
            s.pc.restartIce();
        } else if (m.type.equals("chat") || m.type.equals("chathistory")) {
            final String message;
            try {
                // A non-String value is logged and the message dropped; a null value passes the
                // cast and reaches the observer as null.
                message = (String)m.value;
            } catch (ClassCastException e) {
                Log.e(TAG, "Chat value is " + m.value);
                return;
            }
            observer.onChat(new ChatMessage(m.kind, m.source, m.dest, m.username, message));
        } else if (m.type.equals("user")) {
            User u;
            if (m.kind.equals("add")) {
                // add overwrites any entry with the same id.
                u = new User(m.id, m.username);
                users.put(m.id, u);
            } else if (m.kind.equals("change")) {
                // change applies only to a known id and stores a new User object rather than
                // altering the old one, so references held elsewhere keep the old name.
                u = users.get(m.id);
                if (u == null) {
                    Log.w(TAG, "Got change for unknown user " + m.id);
                    return;
                }
                u = new User(m.id, m.username);
                users.put(m.id, u);
            } else if(m.kind.equals("delete")) {
                // delete passes the removed User to the observer.
                u = users.get(m.id);
                if (u == null) {
                    Log.w(TAG, "Got delete for unknown user " + m.id);
                    return;
                }
                users.remove(m.id);
            } else {
                // Unknown kinds return before the observer is called.
                Log.w(TAG, "Unexpected user message " + m.kind);
                return;
            }
            observer.onUser(m.kind, u);
        } else if (m.type.equals("usermessage")) {
            // The message id is passed as the source, and the value is passed on unconverted.
            final UserMessage um = new UserMessage(m.kind, m.id, m.dest, m.username, m.value);
            observer.onUsermessage(um);
        } else {
            Log.w(TAG, "Unknown message type " + m.type);
        }
    }

    /**
     * Used both for socket-level failures from WSAdapter and for protocol errors found in
     * onMessage.
     */
    protected void onError(Throwable e) {
        Log.w(TAG, "Server connection", e);
        observer.onError(e);
    }

    protected void onDisconnected() {
        Log.d(TAG, "onDisconnected");
        // The up streams are copied out and cleared under the lock, then closed outside it; the
        // down map is not touched here.
        final UpStream[] us;
        synchronized (this) {
            us = up.values().toArray(new UpStream[0]);
            up.clear();
        }

        for(Stream s: us) {
            s.close();
        }

        observer.onConnected(false);
    }

    public Stream makeUpStream(final String label, MediaStreamTrack track) {
        // The id comes from makeId, so offers and candidates for this stream carry an id this
        // client chose.
        final String id = makeId();

        final UpStream upStream = new UpStream(this, id, label, new Stream.Observer() {
            @Override
            public void onError(Throwable e) {
                // A failed stream is removed and a close sent; if it was already removed, for
                // example by closeUpStream, the error is only logged.
                final UpStream u;
                synchronized (ServerConnection.this) {
                    u = up.get(id);
                    up.remove(id);
                }
                if (u == null) {
                    Log.w(TAG, "OnError for unknown stream", e);
                    return;
                }

                final Message m = new Message();
                m.type = "close";
                m.id = id;
                send(m);
            }
        });

        // Created with the ICE servers from the last joined reply.
        final PeerConnection pc = factory.createPeerConnection(rtcConfiguration, new PeerConnection.Observer() {
            @Override
            public void onSignalingChange(PeerConnection.SignalingState newState) {
                Log.d(TAG, "Signaling state " + newState);
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                Log.d(TAG, "ICE state " + iceConnectionState);
                // On ICE failure the sending side restarts ICE itself; pc is read under the
                // stream's lock and is null once close() has run, so a closed stream is skipped.
                if (iceConnectionState == PeerConnection.IceConnectionState.FAILED) {
                    PeerConnection pc;
                    synchronized (upStream) {
                        pc = upStream.pc;
                    }
                    if (pc != null) {
                        pc.restartIce();
                    }
                }
            }

            @Override
            public void onIceConnectionReceivingChange(boolean b) {
                Log.d(TAG, "onIceConnectionReceivingChange " + b);
            }

            @Override
            public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
                Log.d(TAG, "ICE Gathering state " + newState);
            }

            @Override
            public void onIceCandidate(IceCandidate iceCandidate) {
                // Each local candidate is sent to the server as an ice message with this stream's
                // id.
                upStream.onLocalIce(iceCandidate);
            }

            @Override
            public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) { }

            @Override
            public void onAddStream(MediaStream mediaStream) { }

            @Override
            public void onRemoveStream(MediaStream mediaStream) { }

            @Override
            public void onDataChannel(DataChannel dataChannel) { }

            @Override
            public void onRenegotiationNeeded() {
                // negotiate either offers at once or defers until the signalling state is stable
                // again.
                upStream.negotiate();
            }

            @Override
            public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) { }
        });

        if (pc == null) {
            throw new Error("Couldn't create peer connection");
        }
        // pc is assigned, and the stream registered, before addTrack, because adding the track
        // leads to onRenegotiationNeeded, whose negotiate() reads upStream.pc, and the later
        // answer and ice messages look the stream up in up.
        upStream.pc = pc;

        synchronized (this) {
            up.put(id, upStream);
        }

        // The label is used as the media stream id for the track.
        pc.addTrack(track, Collections.singletonList(label));

        return upStream;
    }

    public DownStream makeDownStream(final String id, String label) {
        // A failed received stream is removed and an abort sent under its id; an id already
        // removed is only logged.
        final DownStream downStream = new DownStream(this, id, label, new Stream.Observer() {
            @Override
            public void onError(Throwable e) {
                final DownStream d;
                synchronized (ServerConnection.this) {
                    d = down.get(id);
                    down.remove(id);
                }
                if (d == null) {
                    Log.w(TAG, "OnError for unknown stream", e);
                    return;
                }

                final Message m = new Message();
                m.type = "abort";
                m.id = id;
                send(m);
            }
        });

        final PeerConnection pc =factory.createPeerConnection(rtcConfiguration, new PeerConnection.Observer() {
            @Override
            public void onSignalingChange(PeerConnection.SignalingState newState) {
                Log.d(TAG, "Signaling state " + newState);
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                Log.d(TAG, "ICE state " + iceConnectionState);
                // On ICE failure the receiving side asks the server to renegotiate this id,
                // matching how onMessage handles renegotiate for a sent stream by restarting ICE.
                if (iceConnectionState == PeerConnection.IceConnectionState.FAILED) {
                    final Message m = new Message();
                    m.type = "renegotiate";
                    m.id = id;
                    send(m);
                }
            }

            @Override
            public void onIceConnectionReceivingChange(boolean b) {
                Log.d(TAG, "onIceConnectionReceivingChange " + b);
            }

            @Override
            public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
                Log.d(TAG, "ICE Gathering state " + newState);
            }

            @Override
            public void onIceCandidate(IceCandidate iceCandidate) {
                downStream.onLocalIce(iceCandidate);
            }

            @Override
            public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) { }

            @Override
            public void onAddStream(MediaStream mediaStream) {
                Log.d(TAG, "Got stream " + mediaStream);
            }

            @Override
            public void onRemoveStream(MediaStream mediaStream) { }

            @Override
            public void onDataChannel(DataChannel dataChannel) { }

            // Ignored, since the receiving side answers offers and never makes them.
            @Override
            public void onRenegotiationNeeded() { }

            @Override
            public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
                MediaStreamTrack track = rtpReceiver.track();
                Log.d(TAG, "Got track " + (track != null ? track.kind() : "(null)"));
            }
        });
        if (pc == null) {
            throw new Error("Couldn't create peer connection");
        }
        downStream.pc = pc;

        // The stream is registered only after pc is set, so an ice message that finds it in down
        // finds a usable connection.
        synchronized (this) {
            down.put(id, downStream);
            return downStream;
        }
    }

    /**
     * The stream is removed under the lock, then a close is sent and its peer connection closed;
     * an unknown id is only logged, so a second call sends nothing.
     */
    public void closeUpStream(String id) {
        final UpStream u;
        synchronized (this) {
            u = up.get(id);
            up.remove(id);
        }
        if (u == null) {
            Log.w(TAG, "Attempting to close unknown up stream");
            return;
        }

        final Message m = new Message();
        m.type = "close";
        m.id = u.id;
        send(m);
        u.close();

    }

    /**
     * Sends the abort only; no local state changes.
     */
    public void sendAbort(String id) {
        final Message m = new Message();
        m.type = "abort";
        m.id = id;
        send(m);

    }

    /**
     * Local only: the stream is removed and its peer connection closed, but no message goes to the
     * server.
     */
    public void closeDownStream(String id) {
        final DownStream d;
        synchronized (this) {
            d = down.get(id);
            down.remove(id);
        }

        if (d == null) {
            Log.w(TAG, "Attempting to close unknown down stream");
            return;
        }

        d.close();
    }

    /**
     * Returns the first match in HashMap order, so with two streams sharing a label which one
     * comes back is not defined; null when none matches.
     */
    public synchronized UpStream getUpStreamByLabel(final String label) {
        for (UpStream u : up.values()) {
            if (u.label.equals(label)) {
                return u;
            }
        }
        return null;
    }

    /**
     * Copies the fields and the user list into a new State under this object's lock.
     */
    public synchronized State getState() {
        final State s = new State();
        s.username = username;
        s.group = group;
        s.users = new ArrayList<>(users.values());
        return s;
    }

    /**
     * Each text frame is parsed into a Message and dispatched; parse failures and any exception
     * thrown in onMessage, such as from a joined or user message without a kind, go to onError.
     */
    static class WSAdapter extends WebSocketAdapter {
        private final ServerConnection conn;
        public WSAdapter(final ServerConnection conn) {
            this.conn = conn;
        }

        @Override
        public void onTextMessage(WebSocket websocket, String s) {
            try {
                final Message m = new Message(s);
                conn.onMessage(m);
            } catch (Exception e) {
                conn.onError(e);
            }
        }

        @Override
        public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) {
            conn.onDisconnected();
        }
    }
}
