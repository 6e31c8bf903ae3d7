// Stand-in for ExoPlayer 1 (r1.5) Cue for this app: a subtitle text.
package com.google.android.exoplayer.text;

public class Cue {
    public final CharSequence text;

    public Cue() {
        this(null);
    }

    public Cue(CharSequence text) {
        this.text = text;
    }
}
