// Stand-in for ExoPlayer 1 (r1.5) ExtractorSampleSource for this app: a progressive source of a URI; it knows no tracks without loading.
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;

public final class ExtractorSampleSource implements SampleSource {
    private final Uri uri;

    public ExtractorSampleSource(Uri uri, DataSource dataSource, Allocator allocator, int requestedBufferSize,
            Extractor... extractors) {
        this.uri = uri;
    }

    /** Stand-in accessor: the media URI. */
    public Uri getUri() {
        return uri;
    }

    @Override
    public int getTrackCount() {
        return 0;
    }

    @Override
    public MediaFormat getFormat(int track) {
        throw new IndexOutOfBoundsException("track " + track);
    }
}
