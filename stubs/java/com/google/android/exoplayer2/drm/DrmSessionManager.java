// Stand-in for ExoPlayer 2.10's DrmSessionManager for this app: a type only (the app passes null).
package com.google.android.exoplayer2.drm;

public interface DrmSessionManager<T extends ExoMediaCrypto> {
}
