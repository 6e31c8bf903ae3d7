// Stand-in for ExoPlayer 1 (r1.5) MediaCodecSelector for this app: a type and its DEFAULT instance (no codec is queried).
package com.google.android.exoplayer;

public interface MediaCodecSelector {
    MediaCodecSelector DEFAULT = new MediaCodecSelector() {
    };
}
