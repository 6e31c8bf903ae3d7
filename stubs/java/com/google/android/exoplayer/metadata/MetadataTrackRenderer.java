// Stand-in for ExoPlayer 1 (r1.5) MetadataTrackRenderer for this app: takes the tracks its parser can read.
package com.google.android.exoplayer.metadata;

import android.os.Looper;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.SampleSourceTrackRenderer;

public final class MetadataTrackRenderer<T> extends SampleSourceTrackRenderer {

    public interface MetadataRenderer<T> {
        void onMetadata(T metadata);
    }

    private final MetadataParser<T> metadataParser;

    /**
     * The renderer and looper are ignored here, so onMetadata never runs, unlike ExoPlayer.
     */
    public MetadataTrackRenderer(SampleSource source, MetadataParser<T> metadataParser,
            MetadataRenderer<T> metadataRenderer, Looper metadataRendererLooper) {
        super(source);
        this.metadataParser = metadataParser;
    }

    @Override
    protected boolean handlesTrack(MediaFormat mediaFormat) {
        return metadataParser.canParse(mediaFormat.mimeType);
    }
}
