// Stand-in for ExoPlayer 1 (r1.5) DrmSessionManager for this app: a type only (the app passes null).
package com.google.android.exoplayer.drm;

public interface DrmSessionManager {
}
