// Stand-in for ExoPlayer 2.10's Timeline for this app: a type only; the stand-in player reports EMPTY.
package com.google.android.exoplayer2;

public abstract class Timeline {
    public static final Timeline EMPTY = new Timeline() {
    };
}
