// Stand-in for ExoPlayer 2.10's DataSource for this app: only its Factory type is used (the stand-in player reads no data).
package com.google.android.exoplayer2.upstream;

public interface DataSource {
    interface Factory {
    }
}
