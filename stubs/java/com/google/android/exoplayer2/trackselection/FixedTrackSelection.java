// Stand-in for ExoPlayer 2.10's FixedTrackSelection for this app: one fixed track of a group.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;

/**
 * Selects a single track: index 0 maps to the given track and any other index throws, and equality
 * needs the very same group object and track.
 */
public final class FixedTrackSelection implements TrackSelection {
    private final TrackGroup group;
    private final int track;

    public FixedTrackSelection(TrackGroup group, int track) {
        this.group = group;
        this.track = track;
    }

    @Override
    public TrackGroup getTrackGroup() {
        return group;
    }

    @Override
    public Format getFormat(int index) {
        return group.getFormat(getIndexInTrackGroup(index));
    }

    @Override
    public int getIndexInTrackGroup(int index) {
        if (index != 0)
            throw new IndexOutOfBoundsException("index " + index);
        return track;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof FixedTrackSelection && ((FixedTrackSelection) obj).group == group
                && ((FixedTrackSelection) obj).track == track;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(group) * 31 + track;
    }
}
