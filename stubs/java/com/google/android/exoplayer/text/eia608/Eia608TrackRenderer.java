// Stand-in for ExoPlayer 1 (r1.5) Eia608TrackRenderer for this app: takes EIA-608 caption tracks and hands cues to its renderer on its Looper.
package com.google.android.exoplayer.text.eia608;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.SampleSourceTrackRenderer;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.text.TextRenderer;
import com.google.android.exoplayer.util.MimeTypes;

import java.util.List;

public final class Eia608TrackRenderer extends SampleSourceTrackRenderer {
    private final TextRenderer textRenderer;
    private final Handler textRendererHandler;

    public Eia608TrackRenderer(SampleSource source, TextRenderer textRenderer, Looper textRendererLooper) {
        super(source);
        this.textRenderer = textRenderer;
        this.textRendererHandler = textRendererLooper == null ? null : new Handler(textRendererLooper);
    }

    @Override
    protected boolean handlesTrack(MediaFormat mediaFormat) {
        return MimeTypes.APPLICATION_EIA608.equals(mediaFormat.mimeType);
    }

    /** Stand-in: hands the cues to the renderer, on its Looper when one was given. */
    public void deliverCues(final List<Cue> cues) {
        if (textRendererHandler != null)
            textRendererHandler.post(() -> textRenderer.onCues(cues));
        else
            textRenderer.onCues(cues);
    }
}
