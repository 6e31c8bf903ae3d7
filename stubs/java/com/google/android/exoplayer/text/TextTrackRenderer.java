// Stand-in for ExoPlayer 1 (r1.5) TextTrackRenderer for this app: takes subtitle tracks (no cues come from them here).
package com.google.android.exoplayer.text;

import android.os.Looper;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.SampleSourceTrackRenderer;
import com.google.android.exoplayer.util.MimeTypes;

public final class TextTrackRenderer extends SampleSourceTrackRenderer {
    private final SubtitleParser[] subtitleParsers;

    public TextTrackRenderer(SampleSource source, TextRenderer textRenderer, Looper textRendererLooper,
            SubtitleParser... subtitleParsers) {
        super(source);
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
}
