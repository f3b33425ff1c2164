package org.webrtc;

/* Stand-in for the WebRTC Android library, whose engine is native and runs only on a device. */
public interface EglBase {
    interface Context {
    }

    static EglBase create() {
        final Context context = new Context() {};
        return () -> context;
    }

    Context getEglBaseContext();
}
