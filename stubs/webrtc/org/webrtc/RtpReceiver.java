package org.webrtc;

/* Stand-in for the WebRTC Android library, whose engine is native and runs only on a device. */
public class RtpReceiver {
    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
