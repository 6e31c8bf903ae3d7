// Stand-in for ExoPlayer 2.10's ExtractorMediaSource for this app: a progressive (TS/MP4) source of a URI.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public final class ExtractorMediaSource extends BaseMediaSource {
    @Deprecated
    public interface EventListener {
        void onLoadError(IOException error);
    }


    @Deprecated
    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory,
            Handler eventHandler, EventListener eventListener) {
        super(uri);
    }
}
