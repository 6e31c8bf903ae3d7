// Stand-in for ExoPlayer 1 (r1.5) LoadControl for this app.
package com.google.android.exoplayer;

public interface LoadControl {
}
