// Stand-in for ExoPlayer 1 (r1.5) SampleSourceTrackRenderer for this app: a renderer fed by sample sources, taking the tracks it handles.
package com.google.android.exoplayer;

import java.util.ArrayList;
import java.util.List;

public abstract class SampleSourceTrackRenderer extends TrackRenderer {
    private final SampleSource[] sources;

    public SampleSourceTrackRenderer(SampleSource... sources) {
        this.sources = sources;
    }

    /** Stand-in: the formats of this renderer's sources. */
    List<MediaFormat> getSourceFormats() {
        List<MediaFormat> formats = new ArrayList<>();
        for (SampleSource source : sources)
            for (int i = 0; i < source.getTrackCount(); i++)
                formats.add(source.getFormat(i));
        return formats;
    }

    @Override
    List<MediaFormat> selectTracks(List<MediaFormat> mediaFormats) {
        List<MediaFormat> tracks = new ArrayList<>();
        for (MediaFormat format : mediaFormats)
            if (format != null && handlesTrack(format))
                tracks.add(format);
        return tracks;
    }

    protected abstract boolean handlesTrack(MediaFormat mediaFormat);
}
