// Stand-in for ExoPlayer 2.10's MimeTypes for this app: classifies MIME types by their top-level type.
package com.google.android.exoplayer2.util;

import com.google.android.exoplayer2.C;

public final class MimeTypes {
    public static final String APPLICATION_ID3 = "application/id3";

    private MimeTypes() {
    }

    private static boolean hasTopLevelType(String mimeType, String type) {
        return mimeType != null && mimeType.startsWith(type + "/");
    }

    public static boolean isAudio(String mimeType) {
        return hasTopLevelType(mimeType, "audio");
    }

    public static boolean isVideo(String mimeType) {
        return hasTopLevelType(mimeType, "video");
    }

    public static boolean isText(String mimeType) {
        return hasTopLevelType(mimeType, "text");
    }

    public static boolean isApplication(String mimeType) {
        return hasTopLevelType(mimeType, "application");
    }

    /** Audio, video and text by top-level type; ID3 is metadata and other application types are subtitle formats. */
    public static int getTrackType(String mimeType) {
        if (isAudio(mimeType))
            return C.TRACK_TYPE_AUDIO;
        if (isVideo(mimeType))
            return C.TRACK_TYPE_VIDEO;
        if (APPLICATION_ID3.equals(mimeType))
            return C.TRACK_TYPE_METADATA;
        if (isText(mimeType) || isApplication(mimeType))
            return C.TRACK_TYPE_TEXT;
        return C.TRACK_TYPE_UNKNOWN;
    }
}
