// Stand-in for ExoPlayer 1 (r1.5) TextTrackRenderer for this app: takes subtitle tracks and hands cues to its renderer on its Looper.
package com.google.android.exoplayer.text;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.SampleSourceTrackRenderer;
import com.google.android.exoplayer.util.MimeTypes;

import java.util.List;

public final class TextTrackRenderer extends SampleSourceTrackRenderer {
    private final TextRenderer textRenderer;
    private final Handler textRendererHandler;
    private final SubtitleParser[] subtitleParsers;

    public TextTrackRenderer(SampleSource source, TextRenderer textRenderer, Looper textRendererLooper,
            SubtitleParser... subtitleParsers) {
        super(source);
        this.textRenderer = textRenderer;
        this.textRendererHandler = textRendererLooper == null ? null : new Handler(textRendererLooper);
        this.subtitleParsers = subtitleParsers;
    }

    /** With no parsers given: WebVTT, TTML, SubRip and 3GPP timed text, as the default parsers read. */
    @Override
    protected boolean handlesTrack(MediaFormat mediaFormat) {
        String mimeType = mediaFormat.mimeType;
        if (subtitleParsers.length == 0)
            return MimeTypes.TEXT_VTT.equals(mimeType) || "application/ttml+xml".equals(mimeType)
                    || "application/x-subrip".equals(mimeType) || "application/x-quicktime-tx3g".equals(mimeType);
        for (SubtitleParser parser : subtitleParsers)
            if (parser.canParse(mimeType))
                return true;
        return false;
    }

    /** Stand-in: hands the cues to the renderer, on its Looper when one was given. */
    public void deliverCues(final List<Cue> cues) {
        if (textRendererHandler != null)
            textRendererHandler.post(() -> textRenderer.onCues(cues));
        else
            textRenderer.onCues(cues);
    }
}
