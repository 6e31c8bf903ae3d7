// Stand-in for ExoPlayer 1 (r1.5) ExtractorSampleSource for this app: a progressive source of a URI; it knows no tracks without loading.
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;

public final class ExtractorSampleSource implements SampleSource {
    private final Uri uri;
    private final DataSource dataSource;
    private final int requestedBufferSize;

    public ExtractorSampleSource(Uri uri, DataSource dataSource, Allocator allocator, int requestedBufferSize,
            Extractor... extractors) {
        this.uri = uri;
        this.dataSource = dataSource;
        this.requestedBufferSize = requestedBufferSize;
    }

    /** Stand-in accessor: the media URI. */
    public Uri getUri() {
        return uri;
    }

    /** Stand-in accessor: the data source the media would be read with. */
    public DataSource getDataSource() {
        return dataSource;
    }

    /** Stand-in accessor: the requested buffer size in bytes. */
    public int getRequestedBufferSize() {
        return requestedBufferSize;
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
