// Stand-in for ExoPlayer 2.10's TrackSelectionArray for this app: one selection (or null) per renderer.
package com.google.android.exoplayer2.trackselection;

import java.util.Arrays;

public final class TrackSelectionArray {
    public final int length;
    private final TrackSelection[] trackSelections;

    public TrackSelectionArray(TrackSelection... trackSelections) {
        this.trackSelections = trackSelections;
        this.length = trackSelections.length;
    }

    public TrackSelection get(int index) {
        return trackSelections[index];
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof TrackSelectionArray
                && Arrays.equals(trackSelections, ((TrackSelectionArray) obj).trackSelections);
    }

    @Override
    public int hashCode() {
        // Recomputed on each call, while ExoPlayer caches the hash code.
        return Arrays.hashCode(trackSelections);
    }
}
