// Stand-in for ExoPlayer 1 (r1.5) MediaCodecVideoTrackRenderer for this app: takes video tracks and the surface, reports the video size.
package com.google.android.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer.util.MimeTypes;

public class MediaCodecVideoTrackRenderer extends MediaCodecTrackRenderer {

    public interface EventListener extends MediaCodecTrackRenderer.EventListener {
        void onDroppedFrames(int count, long elapsed);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onDrawnToSurface(Surface surface);
    }

    public static final int MSG_SET_SURFACE = 1;

    private final EventListener eventListener;
    private Surface surface;

    /**
     * The scaling mode, joining time and dropped-frame threshold are ignored here; the library
     * renderer uses them for output scaling, joining and dropped-frame reports.
     */
    public MediaCodecVideoTrackRenderer(Context context, SampleSource source, MediaCodecSelector mediaCodecSelector,
            int videoScalingMode, long allowedJoiningTimeMs, Handler eventHandler, EventListener eventListener,
            int maxDroppedFrameCountToNotify) {
        super(source, mediaCodecSelector, null, true, eventHandler, eventListener);
        this.eventListener = eventListener;
    }

    @Override
    protected boolean handlesTrack(MediaFormat mediaFormat) {
        return MimeTypes.isVideo(mediaFormat.mimeType);
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
        if (messageType == MSG_SET_SURFACE)
            surface = (Surface) message;
    }

    /** Stand-in: reports the size of the format being played, and the drawing when there is a surface. */
    void reportVideoFormat(final MediaFormat format) {
        // The library reports the size from the decoder's output, not from the track format.
        if (eventHandler == null || eventListener == null || format.width <= 0 || format.height <= 0)
            return;
        final Surface drawnSurface = surface;
        eventHandler.post(() -> {
            eventListener.onVideoSizeChanged(format.width, format.height, Math.max(0, format.rotationDegrees),
                    format.pixelWidthHeightRatio > 0 ? format.pixelWidthHeightRatio : 1f);
            if (drawnSurface != null)
                eventListener.onDrawnToSurface(drawnSurface);
        });
    }
}
