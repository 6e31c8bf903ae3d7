// Stand-in for ExoPlayer 2.10's BaseRenderer for this app: a renderer slot that takes the tracks of its type.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.util.MimeTypes;

public class BaseRenderer implements Renderer {
    private final int trackType;

    public BaseRenderer(int trackType) {
        this.trackType = trackType;
    }

    @Override
    public final int getTrackType() {
        return trackType;
    }

    @Override
    public boolean supportsFormat(Format format) {
        return format != null && MimeTypes.getTrackType(format.sampleMimeType) == trackType;
    }
}
