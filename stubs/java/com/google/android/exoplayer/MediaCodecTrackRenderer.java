// Stand-in for ExoPlayer 1 (r1.5) MediaCodecTrackRenderer for this app: the decoder renderer base with its listener and exception.
package com.google.android.exoplayer;

import android.media.MediaCodec;
import android.os.Handler;

import com.google.android.exoplayer.drm.DrmSessionManager;

public abstract class MediaCodecTrackRenderer extends SampleSourceTrackRenderer {

    public interface EventListener {
        void onDecoderInitializationError(DecoderInitializationException e);

        void onCryptoError(MediaCodec.CryptoException e);

        void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs);
    }

    /** Thrown when no decoder could be set up for a format. */
    public static class DecoderInitializationException extends Exception {
    }

    protected final Handler eventHandler;

    public MediaCodecTrackRenderer(SampleSource source, MediaCodecSelector mediaCodecSelector,
            DrmSessionManager drmSessionManager, boolean playClearSamplesWithoutKeys, Handler eventHandler,
            EventListener eventListener) {
        super(source);
        this.eventHandler = eventHandler;
    }
}
