// Stand-in for ExoPlayer 2.10's BaseMediaSource for this app: a media source that remembers the URI it plays.
package com.google.android.exoplayer2.source;

import android.net.Uri;

public abstract class BaseMediaSource implements MediaSource {
    private final Uri uri;

    protected BaseMediaSource(Uri uri) {
        this.uri = uri;
    }

    /** Stand-in accessor: the media URI this source was built for. */
    public final Uri getUri() {
        return uri;
    }
}
