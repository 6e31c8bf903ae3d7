// Stand-in for ExoPlayer 1 (r1.5) MediaFormat for this app: the fields it reads and the factories that make them.
package com.google.android.exoplayer;

import java.util.List;

/**
 * No equals or hashCode is overridden, so formats compare by identity here; the library's
 * MediaFormat compares its fields.
 */
public final class MediaFormat {
    public static final int NO_VALUE = -1;

    public final String trackId;
    public final String mimeType;
    public final int bitrate;
    public final long durationUs;
    public final int width;
    public final int height;
    public final int rotationDegrees;
    public final float pixelWidthHeightRatio;
    public final int channelCount;
    public final int sampleRate;
    public final String language;

    private MediaFormat(String trackId, String mimeType, int bitrate, long durationUs, int width, int height,
            int rotationDegrees, float pixelWidthHeightRatio, int channelCount, int sampleRate, String language) {
        this.trackId = trackId;
        this.mimeType = mimeType;
        this.bitrate = bitrate;
        this.durationUs = durationUs;
        this.width = width;
        this.height = height;
        this.rotationDegrees = rotationDegrees;
        this.pixelWidthHeightRatio = pixelWidthHeightRatio;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        this.language = language;
    }

    public static MediaFormat createVideoFormat(String trackId, String mimeType, int bitrate, int maxInputSize,
            long durationUs, int width, int height, List<byte[]> initializationData) {
        return createVideoFormat(trackId, mimeType, bitrate, maxInputSize, durationUs, width, height,
                initializationData, NO_VALUE, NO_VALUE);
    }

    /**
     * maxInputSize and initializationData are dropped here, unlike the library, which keeps both
     * as fields.
     */
    public static MediaFormat createVideoFormat(String trackId, String mimeType, int bitrate, int maxInputSize,
            long durationUs, int width, int height, List<byte[]> initializationData, int rotationDegrees,
            float pixelWidthHeightRatio) {
        return new MediaFormat(trackId, mimeType, bitrate, durationUs, width, height, rotationDegrees,
                pixelWidthHeightRatio, NO_VALUE, NO_VALUE, null);
    }

    public static MediaFormat createAudioFormat(String trackId, String mimeType, int bitrate, int maxInputSize,
            long durationUs, int channelCount, int sampleRate, List<byte[]> initializationData, String language) {
        return new MediaFormat(trackId, mimeType, bitrate, durationUs, NO_VALUE, NO_VALUE, NO_VALUE,
                NO_VALUE, channelCount, sampleRate, language);
    }

    public static MediaFormat createTextFormat(String trackId, String mimeType, int bitrate, long durationUs,
            String language) {
        return new MediaFormat(trackId, mimeType, bitrate, durationUs, NO_VALUE, NO_VALUE, NO_VALUE,
                NO_VALUE, NO_VALUE, NO_VALUE, language);
    }

    @Override
    public String toString() {
        return "MediaFormat(" + trackId + ", " + mimeType + ", " + bitrate + ", " + durationUs + ", " + width + ", "
                + height + ", " + pixelWidthHeightRatio + ", " + channelCount + ", " + sampleRate + ", " + language
                + ")";
    }
}
