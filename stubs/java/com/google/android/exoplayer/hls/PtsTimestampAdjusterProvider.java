// Stand-in for ExoPlayer 1 (r1.5.4) PtsTimestampAdjusterProvider for this app: a type only (no timestamps are adjusted).
package com.google.android.exoplayer.hls;

public final class PtsTimestampAdjusterProvider {
    public PtsTimestampAdjusterProvider() {
    }
}
