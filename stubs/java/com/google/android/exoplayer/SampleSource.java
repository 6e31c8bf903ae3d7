// Stand-in for ExoPlayer 1 (r1.5) SampleSource for this app (reduced to the track formats the source knows without loading media).
package com.google.android.exoplayer;

public interface SampleSource {
    int getTrackCount();

    MediaFormat getFormat(int track);
}
