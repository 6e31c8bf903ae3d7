// Stand-in for ExoPlayer 1 (r1.5) Eia608TrackRenderer for this app: takes EIA-608 caption tracks (no cues come from them here).
package com.google.android.exoplayer.text.eia608;

import android.os.Looper;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.SampleSourceTrackRenderer;
import com.google.android.exoplayer.text.TextRenderer;
import com.google.android.exoplayer.util.MimeTypes;

public final class Eia608TrackRenderer extends SampleSourceTrackRenderer {
    public Eia608TrackRenderer(SampleSource source, TextRenderer textRenderer, Looper textRendererLooper) {
        super(source);
    }

    @Override
    protected boolean handlesTrack(MediaFormat mediaFormat) {
        return MimeTypes.APPLICATION_EIA608.equals(mediaFormat.mimeType);
    }
}
