// Stand-in for ExoPlayer 2.10's MediaSource for this app: a type only (the stand-in player loads nothing).
package com.google.android.exoplayer2.source;

public interface MediaSource {
}
