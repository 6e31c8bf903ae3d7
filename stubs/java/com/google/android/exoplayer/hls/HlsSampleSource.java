// Stand-in for ExoPlayer 1 (r1.5) HlsSampleSource for this app: offers its chunk source's known tracks (no media is loaded).
package com.google.android.exoplayer.hls;

import android.os.Handler;

import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.chunk.BaseChunkSampleSourceEventListener;

import java.util.List;

public final class HlsSampleSource implements SampleSource {

    public interface EventListener extends BaseChunkSampleSourceEventListener {
    }

    private final HlsChunkSource chunkSource;

    public HlsSampleSource(HlsChunkSource chunkSource, LoadControl loadControl, int bufferSizeContribution,
            Handler eventHandler, EventListener eventListener, int eventSourceId) {
        this.chunkSource = chunkSource;
    }

    /** Stand-in accessor: the chunk source this sample source reads. */
    public HlsChunkSource getChunkSource() {
        return chunkSource;
    }

    @Override
    public int getTrackCount() {
        return chunkSource.getKnownFormats().size();
    }

    @Override
    public MediaFormat getFormat(int track) {
        List<MediaFormat> formats = chunkSource.getKnownFormats();
        return formats.get(track);
    }
}
