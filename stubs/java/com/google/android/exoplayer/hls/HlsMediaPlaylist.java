// Stand-in for ExoPlayer 1 (r1.5) HlsMediaPlaylist for this app: the segments of a media playlist.
package com.google.android.exoplayer.hls;

import java.util.Collections;
import java.util.List;

public final class HlsMediaPlaylist extends HlsPlaylist {

    public static final class Segment {
        public final String url;
        public final double durationSecs;
        public final long startTimeUs;

        public Segment(String url, double durationSecs, long startTimeUs) {
            this.url = url;
            this.durationSecs = durationSecs;
            this.startTimeUs = startTimeUs;
        }
    }

    public final int mediaSequence;
    public final int targetDurationSecs;
    public final int version;
    public final boolean live;
    public final List<Segment> segments;
    public final long durationUs;

    public HlsMediaPlaylist(String baseUri, int mediaSequence, int targetDurationSecs, int version, boolean live,
            List<Segment> segments) {
        // baseUri is ignored here, while the library's playlist keeps it for resolving segment
        // URLs.
        this.mediaSequence = mediaSequence;
        this.targetDurationSecs = targetDurationSecs;
        this.version = version;
        this.live = live;
        this.segments = Collections.unmodifiableList(segments);
        Segment last = segments.isEmpty() ? null : segments.get(segments.size() - 1);
        this.durationUs = last == null ? 0 : last.startTimeUs + (long) (last.durationSecs * 1000000);
    }
}
