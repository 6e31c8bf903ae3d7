// Stand-in for ExoPlayer 1 (r1.5) ExoPlaybackException for this app.
package com.google.android.exoplayer;

public final class ExoPlaybackException extends Exception {
}
