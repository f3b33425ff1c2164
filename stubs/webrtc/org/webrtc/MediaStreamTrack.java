package org.webrtc;

/* Stand-in for the WebRTC Android library, whose engine is native and runs only on a device. */
public class MediaStreamTrack {
    private final String kind;
    private final String id;

    MediaStreamTrack(String kind, String id) {
        this.kind = kind;
        this.id = id;
    }

    public String id() {
        return id;
    }

    public String kind() {
        return kind;
    }
}
