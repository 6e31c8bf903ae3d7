// Stand-in for ExoPlayer 1 (r1.5) DefaultLoadControl for this app: takes its allocator (nothing is buffered).
package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.Allocator;

public final class DefaultLoadControl implements LoadControl {
    public DefaultLoadControl(Allocator allocator) {
    }
}
