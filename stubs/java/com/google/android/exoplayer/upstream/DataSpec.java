// Stand-in for ExoPlayer 1 (r1.5) DataSpec for this app: the URI of data to read.
package com.google.android.exoplayer.upstream;

import android.net.Uri;

public final class DataSpec {
    public final Uri uri;

    public DataSpec(Uri uri) {
        this.uri = uri;
    }
}
