// Stand-in for ExoPlayer 2.10's LoadControl for this app: a type only (the stand-in player does no buffering).
package com.google.android.exoplayer2;

public interface LoadControl {
}
