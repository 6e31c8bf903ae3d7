// Stand-in for ExoPlayer 2.10's PlaybackParameters for this app: the type its listener takes.
package com.google.android.exoplayer2;

public final class PlaybackParameters {
}
