// Stand-in for ExoPlayer 1 (r1.5) DataSource for this app.
package com.google.android.exoplayer.upstream;

import java.io.IOException;

public interface DataSource {
    /** Opens the data; returns its length in bytes, or -1 when unknown. */
    long open(DataSpec dataSpec) throws IOException;

    /** Reads up to readLength bytes; returns -1 at the end of the data. */
    int read(byte[] buffer, int offset, int readLength) throws IOException;

    void close() throws IOException;
}
