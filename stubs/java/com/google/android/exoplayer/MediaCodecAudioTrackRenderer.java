// Stand-in for ExoPlayer 1 (r1.5) MediaCodecAudioTrackRenderer for this app, with the app's extra flags argument (downmix/agc); takes audio tracks.
package com.google.android.exoplayer;

import android.os.Handler;

import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.drm.DrmSessionManager;
import com.google.android.exoplayer.util.MimeTypes;

import java.util.Collections;
import java.util.Map;

public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {

    public interface EventListener extends MediaCodecTrackRenderer.EventListener {
        void onAudioTrackInitializationError(AudioTrack.InitializationException e);

        void onAudioTrackWriteError(AudioTrack.WriteException e);

        void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs);
    }

    private final Map<String, String> flags;

    /** The stock widest constructor plus the flags of the app's patched renderer ("downmix", "agc"). */
    public MediaCodecAudioTrackRenderer(SampleSource source, MediaCodecSelector mediaCodecSelector,
            DrmSessionManager drmSessionManager, boolean playClearSamplesWithoutKeys, Handler eventHandler,
            EventListener eventListener, AudioCapabilities audioCapabilities, int streamType,
            Map<String, String> flags) {
        super(source, mediaCodecSelector, drmSessionManager, playClearSamplesWithoutKeys, eventHandler, eventListener);
        this.flags = flags == null ? Collections.<String, String>emptyMap() : flags;
    }

    @Override
    protected boolean handlesTrack(MediaFormat mediaFormat) {
        return MimeTypes.isAudio(mediaFormat.mimeType);
    }

    /** Stand-in accessor: the flags this renderer was built with. */
    public Map<String, String> getFlags() {
        return flags;
    }
}
