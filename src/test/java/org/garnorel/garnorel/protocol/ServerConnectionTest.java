/*
 * Tests the message handling rules of ServerConnection by feeding parsed Messages straight to
 * onMessage and reading what the Recorder got. connect is never called, so every event comes from
 * the messages given here. Most tests first send a handshake with version 2, because any other
 * message type before it is reported as an error instead of being handled.
 */
package org.garnorel.garnorel.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.PeerConnection;

/** The rules of ServerConnection, driven through onMessage on a connection that has no server. */
@RunWith(RobolectricTestRunner.class)
public class ServerConnectionTest {
    private final Recorder recorder = new Recorder(null);
    private ServerConnection sc;

    @Before
    public void setUp() throws Exception {
        ServerConnection.initialize(RuntimeEnvironment.getApplication());
        sc = new ServerConnection(RuntimeEnvironment.getApplication(), "ws://localhost:9/", recorder);
    }

    private void receive(String json) throws JSONException {
        sc.onMessage(new Message(json));
    }

    /**
     * Takes one error event without waiting; null means none was reported.
     */
    private String error() {
        final Object[] e = recorder.queue("error").poll();
        return e == null ? null : ((Throwable) e[0]).getMessage();
    }

    @Test
    public void handshakeRulesReachOnError() throws JSONException {
        // A version list of only 3, and a handshake with no version at all, both reach onError
        // rather than throwing.
        receive("{\"type\":\"handshake\",\"version\":[\"3\"]}");
        assertEquals("Unexpected protocol version", error());
        receive("{\"type\":\"handshake\"}");
        assertEquals("Unexpected protocol version", error());
        // Any other type that arrives before a good handshake is rejected.
        receive("{\"type\":\"ping\"}");
        assertEquals("Server didn't handshake", error());
        receive("{\"kind\":\"join\"}");
        assertEquals("No type in message", error());
        // Text that is not JSON reaches onError as a JSONException through the websocket adapter,
        // and no connected event is sent.
        new ServerConnection.WSAdapter(sc).onTextMessage(null, "no json");
        assertTrue(recorder.queue("error").poll()[0] instanceof JSONException);
        assertTrue(recorder.queue("connected").isEmpty());
    }

    @Test
    public void iceServersNeedUrlsOnly() throws JSONException {
        // urls is required, while username and credential become empty strings when absent, as the
        // second entry shows.
        final List<PeerConnection.IceServer> servers = sc.getIceServers(new JSONArray(
                "[{\"urls\":[\"stun:a\",\"turn:b\"],\"username\":\"u\",\"credential\":\"c\"},{\"urls\":[]}]"));
        assertEquals(List.of("stun:a", "turn:b"), servers.get(0).urls);
        assertEquals("u", servers.get(0).username);
        assertEquals("c", servers.get(0).password);
        assertEquals("", servers.get(1).username);
        // An entry without urls makes getIceServers itself throw JSONException.
        assertThrows(JSONException.class, () -> sc.getIceServers(new JSONArray("[{\"username\":\"u\"}]")));
    }

    @Test
    public void joinedChangeKeepsUsersAndTakesTheIceServers() throws Exception {
        receive("{\"type\":\"handshake\",\"version\":[\"2\"]}");
        receive("{\"type\":\"joined\",\"kind\":\"join\",\"group\":\"g\",\"username\":\"u\"}");
        receive("{\"type\":\"user\",\"kind\":\"add\",\"id\":\"i\",\"username\":\"u\"}");
        receive("{\"type\":\"user\",\"kind\":\"change\",\"id\":\"i\",\"username\":\"v\"}");
        // A joined change renames this client yet keeps the user list, and its rtcConfiguration
        // replaces the one stored before.
        receive("{\"type\":\"joined\",\"kind\":\"change\",\"group\":\"g\",\"username\":\"v\","
                + "\"rtcConfiguration\":{\"iceServers\":[{\"urls\":[\"stun:s\"]}]}}");
        final ServerConnection.State state = sc.getState();
        assertEquals("v", state.username);
        assertEquals("v", state.users.get(0).username);
        // rtcConfiguration is private, so reflection reads the configuration built from the
        // message.
        final Field f = ServerConnection.class.getDeclaredField("rtcConfiguration");
        f.setAccessible(true);
        assertEquals(List.of("stun:s"), ((PeerConnection.RTCConfiguration) f.get(sc)).iceServers.get(0).urls);
    }

    @Test
    public void chatValueThatIsNoStringIsDropped() throws JSONException {
        receive("{\"type\":\"handshake\",\"version\":[\"2\"]}");
        // A chat whose value is an object is dropped without an event; only the string one is
        // reported.
        receive("{\"type\":\"chat\",\"value\":{\"a\":1}}");
        receive("{\"type\":\"chat\",\"source\":\"s\",\"value\":\"hi\"}");
        final Object[] chat = recorder.queue("chat").poll();
        assertEquals("hi", chat[4]);
        assertTrue(recorder.queue("chat").isEmpty());
    }

    @Test
    public void offerReplacingADownStreamClosesItFirst() throws JSONException {
        receive("{\"type\":\"handshake\",\"version\":[\"2\"]}");
        // A DownStream made directly plays the part of an earlier offer with id a and label
        // camera.
        final DownStream old = sc.makeDownStream("a", "camera");
        final PeerConnection oldPc = old.pc;
        // The new offer names a in replace, so a is closed and dropped before b is built; b
        // reaches STABLE once its local answer is set.
        receive("{\"type\":\"offer\",\"id\":\"b\",\"label\":\"camera\",\"replace\":\"a\","
                + "\"sdp\":\"v=0\\r\\nm=audio 9 X 111\\r\\na=mid:0\\r\\na=msid:camera t\\r\\n\"}");
        assertNull(old.pc);
        assertEquals(PeerConnection.SignalingState.CLOSED, oldPc.signalingState());
        assertEquals(1, sc.down.size());
        assertSame(PeerConnection.SignalingState.STABLE, sc.down.get("b").pc.signalingState());
    }
}
