// Stand-in for ExoPlayer 1 (r1.5) HLS Variant for this app: a stream (or subtitle) entry of a master playlist.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.chunk.Format;

public final class Variant {
    public final String url;
    public final Format format;

    public Variant(String url, Format format) {
        this.url = url;
        this.format = format;
    }
}
