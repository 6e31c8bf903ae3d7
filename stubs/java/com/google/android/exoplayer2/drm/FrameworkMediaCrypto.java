// Stand-in for ExoPlayer 2.10's FrameworkMediaCrypto for this app: a type only (no DRM here).
package com.google.android.exoplayer2.drm;

public final class FrameworkMediaCrypto implements ExoMediaCrypto {
    private FrameworkMediaCrypto() {
    }
}
