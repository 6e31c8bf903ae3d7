// Stand-in for ExoPlayer 2.10's Renderer for this app: a renderer slot of a given track type (nothing is decoded).
package com.google.android.exoplayer2;

public interface Renderer {
    int getTrackType();

    /** Stand-in for RendererCapabilities.supportsFormat: whether tracks of this format map to this renderer. */
    boolean supportsFormat(Format format);
}
