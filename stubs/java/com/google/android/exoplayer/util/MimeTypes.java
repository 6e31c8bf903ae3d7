// Stand-in for ExoPlayer 1 (r1.5) MimeTypes for this app: classifies MIME types by their top-level type.
package com.google.android.exoplayer.util;

public final class MimeTypes {
    public static final String TEXT_VTT = "text/vtt";
    public static final String APPLICATION_ID3 = "application/id3";
    public static final String APPLICATION_EIA608 = "application/eia-608";
    public static final String APPLICATION_M3U8 = "application/x-mpegURL";

    private MimeTypes() {
    }

    /**
     * A null or slash-less type gives false here, where ExoPlayer 1's MimeTypes throws.
     */
    private static boolean hasTopLevelType(String mimeType, String type) {
        return mimeType != null && mimeType.startsWith(type + "/");
    }

    public static boolean isAudio(String mimeType) {
        return hasTopLevelType(mimeType, "audio");
    }

    public static boolean isVideo(String mimeType) {
        return hasTopLevelType(mimeType, "video");
    }
}
