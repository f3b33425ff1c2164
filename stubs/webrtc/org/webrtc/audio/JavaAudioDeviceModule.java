package org.webrtc.audio;

import android.content.Context;

/* Stand-in for the WebRTC Android library, whose engine is native and runs only on a device. */
public class JavaAudioDeviceModule implements AudioDeviceModule {
    public static Builder builder(Context context) {
        return new Builder();
    }

    public static class Builder {
        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule();
        }
    }
}
