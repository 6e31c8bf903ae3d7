// Stand-in for ExoPlayer 1 (r1.5) TextRenderer for this app.
package com.google.android.exoplayer.text;

import java.util.List;

public interface TextRenderer {
    void onCues(List<Cue> cues);
}
