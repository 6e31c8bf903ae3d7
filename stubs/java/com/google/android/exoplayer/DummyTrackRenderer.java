// Stand-in for ExoPlayer 1 (r1.5) DummyTrackRenderer for this app: an empty renderer slot.
package com.google.android.exoplayer;

public final class DummyTrackRenderer extends TrackRenderer {
}
