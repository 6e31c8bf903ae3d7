// Stand-in for ExoPlayer 1 (r1.5) chunk Format for this app: a variant's format (used by HLS playlists and load events).
package com.google.android.exoplayer.chunk;

public class Format {
    public final String id;
    public final String mimeType;
    public final int width;
    public final int height;
    public final int bitrate;
    public final String language;
    public final String codecs;

    public Format(String id, String mimeType, int width, int height, float frameRate, int numChannels,
            int audioSamplingRate, int bitrate, String language, String codecs) {
        this.id = id;
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.language = language;
        this.codecs = codecs;
    }
}
