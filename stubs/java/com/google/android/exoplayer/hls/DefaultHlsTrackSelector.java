// Stand-in for ExoPlayer 1 (r1.5) DefaultHlsTrackSelector for this app: the stream variants (adaptive plus each one) or the WebVTT subtitles.
package com.google.android.exoplayer.hls;

import android.content.Context;

import java.util.List;

public final class DefaultHlsTrackSelector implements HlsTrackSelector {
    private final boolean subtitles;

    private DefaultHlsTrackSelector(boolean subtitles) {
        this.subtitles = subtitles;
    }

    /**
     * The context is ignored and every variant is kept, while the library filters variants for the
     * display.
     */
    public static DefaultHlsTrackSelector newDefaultInstance(Context context) {
        return new DefaultHlsTrackSelector(false);
    }

    public static DefaultHlsTrackSelector newVttInstance() {
        return new DefaultHlsTrackSelector(true);
    }

    @Override
    public void selectTracks(HlsMasterPlaylist playlist, Output output) {
        List<Variant> variants = subtitles ? playlist.subtitles : playlist.variants;
        if (!subtitles && variants.size() > 1)
            output.adaptiveTrack(playlist, variants.toArray(new Variant[0]));
        for (Variant variant : variants)
            output.fixedTrack(playlist, variant);
    }
}
