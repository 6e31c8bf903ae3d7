// Stand-in for ExoPlayer 2.10's CaptionStyleCompat for this app: the colours and typeface its subtitles are drawn with.
package com.google.android.exoplayer2.text;

import android.graphics.Typeface;

public final class CaptionStyleCompat {
    public static final int EDGE_TYPE_NONE = 0;

    public final int foregroundColor;
    public final int backgroundColor;
    public final Typeface typeface;

    public CaptionStyleCompat(int foregroundColor, int backgroundColor, int windowColor, int edgeType, int edgeColor,
            Typeface typeface) {
        this.foregroundColor = foregroundColor;
        this.backgroundColor = backgroundColor;
        this.typeface = typeface;
    }
}
