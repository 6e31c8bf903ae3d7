// Stand-in for ExoPlayer 2.10's ExoPlaybackException for this app: a playback error of the source, a renderer or the player.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
}
