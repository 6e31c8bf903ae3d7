// Stand-in for ExoPlayer 2.10's TrackSelector for this app (selectTracks reduced to the renderers and the media's track groups).
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.source.TrackGroupArray;

public abstract class TrackSelector {
    /** Told when a selection made before is no longer valid, such as after a parameter change. */
    public interface InvalidationListener {
        void onTrackSelectionsInvalidated();
    }

    private InvalidationListener listener;

    public final void init(InvalidationListener listener) {
        this.listener = listener;
    }

    public abstract TrackSelectionArray selectTracks(Renderer[] renderers, TrackGroupArray trackGroups);

    protected final void invalidate() {
        if (listener != null)
            listener.onTrackSelectionsInvalidated();
    }
}
