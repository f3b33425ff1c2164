/*
 * Static helpers that each do one step: create an AudioRecord or AudioTrack builder, create an
 * empty CompletableFuture, or look up a value by class in the given cache.
 */
package org.webrtc;

import android.media.AudioRecord;

import java.util.concurrent.CompletableFuture;

import kotlinx.coroutines.internal.ClassValueCtorCache$cache$1;

public final class MediaCodecUtils$$ExternalSyntheticApiModelOutline0 {
    public static AudioRecord.Builder m() {
        return new AudioRecord.Builder();
    }

    public static android.media.AudioTrack.Builder m_2() {
        return new android.media.AudioTrack.Builder();
    }

    /**
     * A null cache argument throws NullPointerException here.
     */
    public static Object m(ClassValueCtorCache$cache$1 classValueCtorCache$cache$1, Class cls) {
        return classValueCtorCache$cache$1.get(cls);
    }

    public static CompletableFuture m_3() {
        return new CompletableFuture();
    }
}
