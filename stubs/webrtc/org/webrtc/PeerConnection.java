/*
 * In this stub the SDP is built from plain strings with payload type 111 and loopback addresses,
 * and only mid and msid are read back; unlike the WebRTC library, it never calls
 * onIceGatheringChange, onIceConnectionChange or onIceConnectionReceivingChange.
 */
package org.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for the WebRTC Android library, whose engine is native and runs only on a device. It
 * keeps the signalling state and writes and reads the SDP of its tracks; no media flows. Callbacks
 * come synchronously on the caller's thread.
 */
public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    private static final SecureRandom random = new SecureRandom();
    private final Observer observer;
    private final List<String> sections = new ArrayList<>();
    private SignalingState state = SignalingState.STABLE;
    private SessionDescription local;
    private SessionDescription remote;
    private int receivers = 0;
    private int version = 0;
    private String ufrag;
    private String pwd;
    private String gathered;

    /**
     * This stub ignores the configuration, so ICE servers add no candidates, unlike the library,
     * which gathers through the STUN and TURN servers it is given.
     */
    PeerConnection(RTCConfiguration rtcConfig, Observer observer) {
        this.observer = observer;
        newCredentials();
    }

    private void newCredentials() {
        ufrag = Long.toString(random.nextLong() & Long.MAX_VALUE, 36).substring(0, 4);
        pwd = Long.toString(random.nextLong() & Long.MAX_VALUE, 36) + Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
    }

    public synchronized SignalingState signalingState() {
        return state;
    }

    public synchronized SessionDescription getLocalDescription() {
        return local;
    }

    public synchronized SessionDescription getRemoteDescription() {
        return remote;
    }

    /** Each track gets one m= section of the offers. */
    public synchronized RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        // This stub reads the first stream id, so an empty list throws IndexOutOfBoundsException,
        // and it accepts a track added twice, unlike the library, which allows no stream ids and
        // rejects a duplicate track.
        sections.add("m=" + track.kind() + " 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:" + sections.size()
                + "\r\na=sendonly\r\na=msid:" + streamIds.get(0) + " " + track.id() + "\r\n");
        observer.onRenegotiationNeeded();
        return new RtpSender();
    }

    public synchronized void restartIce() {
        newCredentials();
        observer.onRenegotiationNeeded();
    }

    /**
     * Constraints are ignored here, so receive options such as OfferToReceiveAudio add no
     * sections, unlike the library.
     */
    public synchronized void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (state != SignalingState.STABLE && state != SignalingState.HAVE_LOCAL_OFFER) {
            sdpObserver.onCreateFailure("createOffer called in state " + state);
            return;
        }
        sdpObserver.onCreateSuccess(describe(SessionDescription.Type.OFFER));
    }

    public synchronized void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (state != SignalingState.HAVE_REMOTE_OFFER) {
            sdpObserver.onCreateFailure("createAnswer called in state " + state);
            return;
        }
        sdpObserver.onCreateSuccess(describe(SessionDescription.Type.ANSWER));
    }

    /** Sets the offer or the answer that the state calls for, then gathers one host candidate a section. */
    public synchronized void setLocalDescription(SdpObserver sdpObserver) {
        if (state == SignalingState.CLOSED) {
            sdpObserver.onSetFailure("setLocalDescription called in state " + state);
            return;
        }
        final boolean answer = state == SignalingState.HAVE_REMOTE_OFFER;
        local = describe(answer ? SessionDescription.Type.ANSWER : SessionDescription.Type.OFFER);
        change(answer ? SignalingState.STABLE : SignalingState.HAVE_LOCAL_OFFER);
        sdpObserver.onSetSuccess();
        if (!ufrag.equals(gathered)) {
            gathered = ufrag;
            final String[] parts = split(local.description);
            for (int i = 1; i < parts.length; i++) {
                observer.onIceCandidate(new IceCandidate(attribute(parts[i], "mid"), i - 1,
                        "candidate:1 1 udp 2122260223 127.0.0.1 " + (49152 + random.nextInt(16384)) + " typ host"));
            }
        }
    }

    /** A remote offer gives onAddTrack for each section that is new. */
    public synchronized void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        final boolean offer = sdp.type == SessionDescription.Type.OFFER;
        if (offer ? state != SignalingState.STABLE && state != SignalingState.HAVE_REMOTE_OFFER
                : sdp.type != SessionDescription.Type.ANSWER || state != SignalingState.HAVE_LOCAL_OFFER) {
            sdpObserver.onSetFailure("setRemoteDescription of " + sdp.type + " called in state " + state);
            return;
        }
        final String[] parts = split(sdp.description);
        boolean valid = parts[0].startsWith("v=0\r\n");
        for (int i = 1; valid && i < parts.length; i++) {
            valid = attribute(parts[i], "mid") != null;
        }
        if (!valid) {
            sdpObserver.onSetFailure("Invalid SDP");
            return;
        }
        remote = sdp;
        change(offer ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
        for (; offer && receivers < parts.length - 1; receivers++) {
            final String s = parts[receivers + 1];
            final String msid = attribute(s, "msid");
            final String trackId = msid == null ? "" : msid.substring(msid.indexOf(' ') + 1);
            observer.onAddTrack(new RtpReceiver(new MediaStreamTrack(s.substring(2, s.indexOf(' ')), trackId)),
                    new MediaStream[0]);
        }
        sdpObserver.onSetSuccess();
    }

    /** Adds the candidate to its section of the remote description; false before there is one. */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        if (remote == null || state == SignalingState.CLOSED) {
            return false;
        }
        final String[] parts = split(remote.description);
        if (candidate.sdpMLineIndex < 0 || candidate.sdpMLineIndex >= parts.length - 1) {
            return false;
        }
        parts[candidate.sdpMLineIndex + 1] += "a=" + candidate.sdp + "\r\n";
        remote = new SessionDescription(remote.type, String.join("", parts));
        return true;
    }

    public synchronized void close() {
        change(SignalingState.CLOSED);
    }

    private void change(SignalingState newState) {
        state = newState;
        observer.onSignalingChange(newState);
    }

    /** The session part, then one part an m= section, each with its line ends. */
    private static String[] split(String sdp) {
        return sdp.split("(?<=\r\n)(?=m=)");
    }

    private static String attribute(String section, String name) {
        for (String line : section.split("\r\n")) {
            if (line.startsWith("a=" + name + ":")) {
                return line.substring(name.length() + 3);
            }
        }
        return null;
    }

    /** An offer has a section a track; an answer has one for each section of the remote offer. */
    private SessionDescription describe(SessionDescription.Type type) {
        final StringBuilder b = new StringBuilder("v=0\r\no=- " + hashCode() + " " + ++version
                + " IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        final String ice = "a=ice-ufrag:" + ufrag + "\r\na=ice-pwd:" + pwd + "\r\n";
        if (type == SessionDescription.Type.OFFER) {
            for (String s : sections) {
                b.append(s).append(ice);
            }
        } else {
            final String[] parts = split(remote.description);
            for (int i = 1; i < parts.length; i++) {
                b.append(parts[i], 0, parts[i].indexOf("\r\n")).append("\r\na=mid:").append(attribute(parts[i], "mid"))
                        .append("\r\na=recvonly\r\n").append(ice);
            }
        }
        return new SessionDescription(type, b.toString());
    }
}
