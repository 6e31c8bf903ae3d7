// Stand-in for ExoPlayer 1 (r1.5) SubtitleParser for this app.
package com.google.android.exoplayer.text;

public interface SubtitleParser {
    boolean canParse(String mimeType);
}
