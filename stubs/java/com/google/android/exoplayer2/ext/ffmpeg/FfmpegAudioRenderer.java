// Stand-in for ExoPlayer 2.10's ffmpeg extension FfmpegAudioRenderer for this app: an audio slot that takes tracks only when FfmpegLibrary is available.
package com.google.android.exoplayer2.ext.ffmpeg;

import android.os.Handler;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;

public final class FfmpegAudioRenderer extends MediaCodecAudioRenderer {
    public FfmpegAudioRenderer(Handler eventHandler, AudioProcessor... audioProcessors) {
        super(audioProcessors);
    }

    @Override
    public boolean supportsFormat(Format format) {
        return FfmpegLibrary.isAvailable() && super.supportsFormat(format);
    }
}
