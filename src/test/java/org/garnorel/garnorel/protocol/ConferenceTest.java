/*
 * Drives real ServerConnections against a ConferenceServer over loopback websockets and checks
 * what each side sees: handshake and pong, failed and successful joins, the user list, chat
 * routing and history, and stream signalling through offer, answer, ice, renegotiate, close and
 * abort. Each test gets a fresh server from the field initializer; setUp opens it, and tearDown
 * closes every client made through connect before stopping the server. Events arrive on other
 * threads, so checks either block on a Recorder queue or poll with waitFor, and the server's
 * received list and a client's down map are read under their locks.
 */
package org.garnorel.garnorel.protocol;

import static org.garnorel.garnorel.protocol.Recorder.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.garnorel.garnorel.server.ConferenceServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnection.SignalingState;
import org.webrtc.SessionDescription;

/** The jobs end to end: ServerConnections against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConferenceTest {
    /**
     * Port 0 takes a free port, and g with password pw is the only group, so a join to any other
     * group fails as unknown.
     */
    private final ConferenceServer server = new ConferenceServer(0, Map.of("g", "pw"));
    /**
     * Every connection made through connect is kept here so that tearDown closes it even when a
     * test fails midway.
     */
    private final List<ServerConnection> clients = new ArrayList<>();
    private String url;

    @Before
    public void setUp() throws Exception {
        url = server.open();
        ServerConnection.initialize(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        for (ServerConnection sc : clients) {
            sc.close();
        }
        server.stop();
    }

    private ServerConnection connect(Recorder r) throws Exception {
        final ServerConnection sc = new ServerConnection(RuntimeEnvironment.getApplication(), url, r);
        clients.add(sc);
        sc.connect();
        assertEquals(true, r.next("connected")[0]);
        return sc;
    }

    private ServerConnection join(Recorder r, String user) throws Exception {
        final ServerConnection sc = connect(r);
        sc.join("g", user, "pw", null);
        // A joined event carries kind, group and message; kind join means success, and kind fail
        // carries the reason as its message.
        assertEquals("join", r.next("joined")[0]);
        return sc;
    }

    private boolean received(String type, String id) {
        // server.received is a synchronizedList, so streaming over it must hold the list's own
        // lock while the server thread keeps adding to it.
        synchronized (server.received) {
            // optString gives an empty string for a missing key, so asking for id "" also matches
            // a message that has no id at all.
            return server.received.stream().anyMatch(m -> m.optString("type").equals(type) && m.optString("id").equals(id));
        }
    }

    private static String idOf(ServerConnection sc, String username) {
        // Throws NoSuchElementException if that name is not in the user list yet, so callers first
        // wait for the user events.
        return sc.getState().users.stream().filter(u -> u.username.equals(username)).findFirst().get().id;
    }

    private static MediaStreamTrack track(ServerConnection sc) {
        return sc.factory.createAudioTrack("audio0", sc.factory.createAudioSource(new MediaConstraints()));
    }

    private static DownStream down(ServerConnection sc, String id) {
        synchronized (sc) {
            return sc.down.get(id);
        }
    }

    @Test
    public void connectHandshakesAndAnswersPings() throws Exception {
        connect(new Recorder(null));
        final JSONObject handshake = server.received.get(0);
        assertEquals("handshake", handshake.getString("type"));
        // The client offers protocol versions 2 and then 1, in that order.
        assertEquals("[\"2\",\"1\"]", handshake.getJSONArray("version").toString());
        // The server pings right after its handshake, and this id-less pong shows that the client
        // answered it.
        waitFor(() -> received("pong", ""));
    }

    @Test
    public void joinFailsOnAWrongPasswordThenSucceedsOnce() throws Exception {
        final Recorder r = new Recorder(null);
        final ServerConnection sc = connect(r);
        sc.join("g", "ann", "nope", null);
        // A wrong password gives kind fail with the server's reason and leaves username unset, so
        // a second attempt is still allowed.
        assertArrayEquals(new Object[] {"fail", "g", "Wrong password"}, r.next("joined"));
        assertNull(sc.getState().username);
        sc.join("g", "ann", "pw", null);
        assertArrayEquals(new Object[] {"join", "g", null}, r.next("joined"));
        assertEquals("g", sc.getState().group);
        assertEquals("ann", sc.getState().username);
        // Once joined, a further join throws an Error instead of sending anything.
        assertThrows(Error.class, () -> sc.join("g", "ann", "pw", null));
    }

    @Test
    public void usersComeAndGoAndCloseEndsTheConnection() throws Exception {
        final Recorder ra = new Recorder(null);
        final Recorder rb = new Recorder(null);
        final ServerConnection a = join(ra, "ann");
        final ServerConnection b = join(rb, "bob");
        // The server lists every member to a joiner, including the joiner, so ann first hears
        // about herself and only then about bob.
        ra.next("user");
        assertEquals("bob", ra.next("user")[2]);
        assertEquals(2, a.getState().users.size());
        final UpStream up = (UpStream) b.makeUpStream("mic", track(b));
        // Closing with an upstream still open must empty up and null its pc; the callbacks invoked
        // after that must then return quietly instead of using the closed connection.
        b.close();
        assertEquals(false, rb.next("connected")[0]);
        assertTrue(b.up.isEmpty());
        assertNull(up.pc);
        up.onSetSuccess();
        up.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, ""));
        // The server sends user delete to the remaining members when bob's socket closes.
        assertEquals("delete", ra.next("user")[0]);
        assertEquals(1, a.getState().users.size());
    }

    @Test
    public void chatGoesToTheGroupOrToOneAndIntoHistory() throws Exception {
        final Recorder ra = new Recorder(null);
        final Recorder rb = new Recorder(null);
        final ServerConnection a = join(ra, "ann");
        final ServerConnection b = join(rb, "bob");
        rb.next("user");
        rb.next("user");
        // Three messages are sent: one to the group, one private to bob, and one of kind me to the
        // group. Only those without a dest go into history.
        a.chat("", null, "hello");
        a.chat("", idOf(b, "bob"), "psst");
        a.chat("me", null, "waves");
        // bob sees ann's hello with ann's id as he knows it, a null dest, and ann's username.
        assertArrayEquals(new Object[] {"", idOf(b, "ann"), null, "ann", "hello"}, rb.next("chat"));
        assertEquals("psst", rb.next("chat")[4]);
        // ann gets her own group messages back but not psst, since the server delivers a message
        // with a dest only to the member with that id.
        assertEquals("hello", ra.next("chat")[4]);
        assertEquals("waves", ra.next("chat")[4]);
        final Recorder rc = new Recorder(null);
        // A late joiner gets the group history, reported through onChat, with the private psst
        // left out.
        join(rc, "cid");
        assertEquals("hello", rc.next("chat")[4]);
        assertEquals("waves", rc.next("chat")[4]);
    }

    @Test
    public void chatBeforeJoiningGivesAnErrorUsermessage() throws Exception {
        final Recorder r = new Recorder(null);
        connect(r).chat("", null, "hi");
        // The server answers with an error usermessage when the sender has no group yet.
        assertEquals("error", r.next("usermessage")[0]);
    }

    @Test
    public void streamsGoOnlyToClientsThatAskedAndRenegotiateAndClose() throws Exception {
        final Recorder rb = new Recorder(null);
        final ServerConnection a = join(new Recorder(null), "ann");
        final ServerConnection b = join(rb, "bob");
        final ServerConnection s = join(new Recorder(null), "sam");
        // Only ann asks for media; bob's request(false) does not count as asking, so offers skip
        // him.
        a.request(true);
        b.request(false);
        // Waits until the server has handled both requests, because an offer made earlier would
        // skip ann as well.
        waitFor(() -> server.received.stream().filter(m -> m.has("request")).count() == 2);
        final UpStream up = (UpStream) s.makeUpStream("mic", track(s));
        assertSame(up, s.getUpStreamByLabel("mic"));
        // STABLE with a remote description means ann has answered; the candidate check waits until
        // ICE has been relayed into that description.
        waitFor(() -> up.pc.signalingState() == SignalingState.STABLE && up.pc.getRemoteDescription() != null
                && up.pc.getRemoteDescription().description.contains("a=candidate:"));
        final DownStream d = down(a, up.id);
        waitFor(() -> d.pc.getRemoteDescription().description.contains("a=candidate:"));
        // bob has no offer event to wait for, so a chat round trip through the server shows the
        // offer was already handled before down is checked for emptiness.
        b.chat("", null, "sync");
        rb.next("chat");
        assertTrue(b.down.isEmpty());

        final String offer = up.pc.getLocalDescription().description;
        // ann asks for renegotiation by hand; the server forwards it to the owner, which must
        // produce a new offer.
        a.send(new Message("{\"type\":\"renegotiate\",\"id\":\"" + up.id + "\"}"));
        waitFor(() -> !up.pc.getLocalDescription().description.equals(offer) && up.pc.signalingState() == SignalingState.STABLE);
        // The new ice-ufrag is absent from the old offer, which shows fresh ICE credentials. It is
        // also present in ann's remote description, which shows the same DownStream took the new
        // offer.
        final String ufrag = up.pc.getLocalDescription().description.split("a=ice-ufrag:")[1].split("\r\n")[0];
        assertTrue(!offer.contains(ufrag));
        assertSame(d, down(a, up.id));
        assertTrue(d.pc.getRemoteDescription().description.contains(ufrag));

        final PeerConnection pc = d.pc;
        // Closing the upstream makes the server send close to ann, whose down entry is removed and
        // whose pc is closed; the late onSetSuccess then finds pc null and does nothing.
        s.closeUpStream(up.id);
        waitFor(() -> pc.signalingState() == SignalingState.CLOSED && down(a, up.id) == null);
        d.onSetSuccess();

        final Stream up2 = s.makeUpStream("mic", track(s));
        waitFor(() -> down(a, up2.id) != null);
        // An abort from the receiver reaches the owner, which then drops the upstream, so it can
        // no longer be found by its label.
        a.sendAbort(up2.id);
        waitFor(() -> s.getUpStreamByLabel("mic") == null);
    }

    @Test
    public void offersThatCannotBeTakenAreAborted() throws Exception {
        final ServerConnection s = join(new Recorder(null), "sam");
        final Stream up = s.makeUpStream("mic", track(s));
        // An offer carrying the id of this client's own upstream and an offer whose sdp is not a
        // valid description are both answered with abort, and neither leaves a DownStream behind.
        s.onMessage(new Message("{\"type\":\"offer\",\"id\":\"" + up.id + "\",\"sdp\":\"v=0\\r\\n\"}"));
        s.onMessage(new Message("{\"type\":\"offer\",\"id\":\"x\",\"label\":\"l\",\"sdp\":\"garbage\"}"));
        waitFor(() -> received("abort", up.id) && received("abort", "x"));
        assertTrue(s.down.isEmpty());
        assertSame(up, s.getUpStreamByLabel("mic"));
    }
}
