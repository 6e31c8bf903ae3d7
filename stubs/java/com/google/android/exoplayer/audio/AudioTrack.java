// Stand-in for ExoPlayer 1 (r1.5) AudioTrack for this app: only its two exception types are used.
package com.google.android.exoplayer.audio;

public final class AudioTrack {
    /** Thrown when the platform audio track cannot be set up. */
    public static final class InitializationException extends Exception {
    }

    /** Thrown when writing to the platform audio track fails. */
    public static final class WriteException extends Exception {
    }

    private AudioTrack() {
    }
}
