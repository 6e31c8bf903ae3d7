// Stand-in for ExoPlayer 2.10's ffmpeg extension FfmpegLibrary for this app: no native library here, so unavailable unless a test says so.
package com.google.android.exoplayer2.ext.ffmpeg;

public final class FfmpegLibrary {
    private static String version;

    private FfmpegLibrary() {
    }

    /** Stand-in only: pretends the native library (of the given version) is loaded, or not with null. */
    public static void setVersion(String nativeVersion) {
        version = nativeVersion;
    }

    public static boolean isAvailable() {
        return version != null;
    }

    /** The native library's version, or null when it is not available. */
    public static String getVersion() {
        return version;
    }
}
