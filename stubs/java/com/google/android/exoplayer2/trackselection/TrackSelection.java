// Stand-in for ExoPlayer 2.10's TrackSelection for this app: the tracks selected from one group.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;

public interface TrackSelection {
    TrackGroup getTrackGroup();

    Format getFormat(int index);

    int getIndexInTrackGroup(int index);
}
