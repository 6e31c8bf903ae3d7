// Stand-in for ExoPlayer 2.10's ExoMediaCrypto for this app: a type only.
package com.google.android.exoplayer2.drm;

public interface ExoMediaCrypto {
}
