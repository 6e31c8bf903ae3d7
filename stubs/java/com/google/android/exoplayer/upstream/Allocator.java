// Stand-in for ExoPlayer 1 (r1.5) Allocator for this app.
package com.google.android.exoplayer.upstream;

public interface Allocator {
}
