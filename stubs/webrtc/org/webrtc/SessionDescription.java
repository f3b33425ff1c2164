package org.webrtc;

/* Stand-in for the WebRTC Android library, whose engine is native and runs only on a device. */
public class SessionDescription {
    public enum Type { OFFER, PRANSWER, ANSWER, ROLLBACK }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
