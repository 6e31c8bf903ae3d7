// Stand-in for ExoPlayer 2.10's MediaCodecAudioRenderer for this app: the audio slot, keeping the audio processors its sink would run.
package com.google.android.exoplayer2.audio;

import com.google.android.exoplayer2.BaseRenderer;
import com.google.android.exoplayer2.C;

public class MediaCodecAudioRenderer extends BaseRenderer {
    private final AudioProcessor[] audioProcessors;

    /** Stand-in constructor: the library takes the processors through its audio sink. */
    public MediaCodecAudioRenderer(AudioProcessor... audioProcessors) {
        super(C.TRACK_TYPE_AUDIO);
        this.audioProcessors = audioProcessors;
    }

    /** Stand-in accessor: the processors this renderer's output would pass through, in order. */
    public AudioProcessor[] getAudioProcessors() {
        return audioProcessors;
    }
}
