/*
 * Runs a scripted conversation between two ServerConnections and a ConferenceServer listening on
 * loopback. Both clients connect and join the group lobby, exchange a group chat, and then bob
 * publishes an audio track that ann receives. Finally the stream and both connections close. The
 * connections report events from other threads, so each step blocks on a Recorder queue or polls
 * with waitFor, and the order of the next calls follows the order in which the server sends those
 * events.
 */
package org.garnorel.garnorel;

import static org.garnorel.garnorel.protocol.Recorder.waitFor;

import java.util.Map;

import org.garnorel.garnorel.protocol.Recorder;
import org.garnorel.garnorel.protocol.ServerConnection;
import org.garnorel.garnorel.protocol.Stream;
import org.garnorel.garnorel.server.ConferenceServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;

/**
 * The start: two clients meet on the server stand-in, chat, and one sends audio to the other.
 * Run it with mvn -q test -Dtest=Example; it prints each event as the observers get it.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void conversation() throws Exception {
        // Port 0 lets the server take any free port; lobby with password secret is the only group,
        // so both join calls must use those values.
        final ConferenceServer server = new ConferenceServer(0, Map.of("lobby", "secret"));
        final String url = server.open();
        ServerConnection.initialize(RuntimeEnvironment.getApplication());
        final Recorder annEvents = new Recorder("ann");
        final Recorder bobEvents = new Recorder("bob");
        final ServerConnection ann = new ServerConnection(RuntimeEnvironment.getApplication(), url, annEvents);
        final ServerConnection bob = new ServerConnection(RuntimeEnvironment.getApplication(), url, bobEvents);

        ann.connect();
        annEvents.next("connected");
        ann.join("lobby", "ann", "secret", null);
        annEvents.next("joined");
        // ann asks for media. The server offers a stream only to clients whose request listed some
        // kind, so without this call she would get no offer and ann.down would stay empty.
        ann.request(true);
        bob.connect();
        bobEvents.next("connected");
        bob.join("lobby", "bob", "secret", null);
        bobEvents.next("joined");

        // A null dest sends the message to the whole group, so bob receives it.
        ann.chat("", null, "Hello, bob");
        bobEvents.next("chat");
        bob.chat("", null, "Hi ann, here is my microphone");
        annEvents.next("chat");

        final Stream up = bob.makeUpStream("microphone",
                bob.factory.createAudioTrack("audio0", bob.factory.createAudioSource(new MediaConstraints())));
        // A remote description on bob's side means ann's answer has come back through the server,
        // so both descriptions exist to print.
        waitFor(() -> up.pc.getRemoteDescription() != null);
        System.out.println("bob: offer\n" + up.pc.getLocalDescription().description);
        System.out.println("ann: answer\n" + up.pc.getRemoteDescription().description);
        // The received PeerConnection is kept now because closing the stream removes its entry
        // from ann.down.
        final PeerConnection received = ann.down.get(up.id).pc;
        bob.closeUpStream(up.id);
        waitFor(() -> received.signalingState() == PeerConnection.SignalingState.CLOSED);
        System.out.println("ann: stream " + up.id + " closed");

        // Closing bob ends his socket: he reports connected false, and the server tells ann with a
        // user delete event.
        bob.close();
        bobEvents.next("connected");
        annEvents.next("user");
        ann.close();
        annEvents.next("connected");
        server.stop();
    }
}
