// Stand-in for ExoPlayer 1 (r1.5) TrackRenderer for this app: a renderer slot of the player (nothing is rendered).
package com.google.android.exoplayer;

import java.util.Collections;
import java.util.List;

public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {

    /** Stand-in: the formats this renderer can play out of the given media formats. */
    List<MediaFormat> selectTracks(List<MediaFormat> mediaFormats) {
        return Collections.emptyList();
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
    }
}
