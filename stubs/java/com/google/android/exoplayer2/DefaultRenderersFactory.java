// Stand-in for ExoPlayer 2.10's DefaultRenderersFactory for this app: the default renderer slots, audio ones given buildAudioProcessors().
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.ext.ffmpeg.FfmpegAudioRenderer;

import java.util.ArrayList;
import java.util.List;

public class DefaultRenderersFactory implements RenderersFactory {
    public static final int EXTENSION_RENDERER_MODE_ON = 1;
    public static final int EXTENSION_RENDERER_MODE_PREFER = 2;

    private final int extensionRendererMode;

    @Deprecated
    public DefaultRenderersFactory(Context context, DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
            int extensionRendererMode) {
        this.extensionRendererMode = extensionRendererMode;
    }

    /**
     * Video, audio (the ffmpeg extension before or after the platform one, by the extension mode), text, metadata and
     * camera motion, in that order. The audio processors are built once and shared by the audio renderers.
     */
    @Override
    public Renderer[] createRenderers(Handler eventHandler) {
        AudioProcessor[] audioProcessors = buildAudioProcessors();
        List<Renderer> renderers = new ArrayList<>();
        renderers.add(new BaseRenderer(C.TRACK_TYPE_VIDEO));
        if (extensionRendererMode == EXTENSION_RENDERER_MODE_PREFER)
            renderers.add(new FfmpegAudioRenderer(eventHandler, audioProcessors));
        renderers.add(new MediaCodecAudioRenderer(audioProcessors));
        if (extensionRendererMode == EXTENSION_RENDERER_MODE_ON)
            renderers.add(new FfmpegAudioRenderer(eventHandler, audioProcessors));
        renderers.add(new BaseRenderer(C.TRACK_TYPE_TEXT));
        renderers.add(new BaseRenderer(C.TRACK_TYPE_METADATA));
        renderers.add(new BaseRenderer(C.TRACK_TYPE_CAMERA_MOTION));
        return renderers.toArray(new Renderer[0]);
    }

    protected AudioProcessor[] buildAudioProcessors() {
        return new AudioProcessor[0];
    }
}
