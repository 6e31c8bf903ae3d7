// Stand-in for ExoPlayer 2.10's TextOutput for this app.
package com.google.android.exoplayer2.text;

import java.util.List;

public interface TextOutput {
    void onCues(List<Cue> cues);
}
