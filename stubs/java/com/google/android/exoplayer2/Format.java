// Stand-in for ExoPlayer 2.10's Format for this app: the fields it reads from a track's format.
package com.google.android.exoplayer2;

public final class Format {
    public final String id;
    public final int bitrate;
    public final String sampleMimeType;
    public final int width;
    public final int height;
    public final float pixelWidthHeightRatio;
    public final int channelCount;
    public final int sampleRate;
    public final String language;

    /** Stand-in constructor (the library builds formats through its create* factories). */
    public Format(String id, String sampleMimeType, int bitrate, int width, int height, float pixelWidthHeightRatio,
            int channelCount, int sampleRate, String language) {
        this.id = id;
        this.sampleMimeType = sampleMimeType;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
        this.pixelWidthHeightRatio = pixelWidthHeightRatio;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        this.language = language;
    }

    @Override
    public String toString() {
        return "Format(" + id + ", " + sampleMimeType + ", " + bitrate + ", " + language + ", [" + width + ", " + height
                + "], [" + channelCount + ", " + sampleRate + "])";
    }
}
