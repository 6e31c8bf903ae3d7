/*
 * Builds ExoPlayer renderers for one media URI read directly by an extractor. buildRenderers runs
 * synchronously: a single ExtractorSampleSource feeds the video, audio and text renderers, which
 * go to the player through onRenderersReady together with the bandwidth meter.
 */
package tv.iptv.stb;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.TrackRenderer;

public class UriSourceFactory implements VideoPlayer.PlayerHost {
    private final Context context;
    private final String userAgent;
    private final Uri uri;

    public UriSourceFactory(Context context, String userAgent, Uri uri) {
        this.context = context;
        this.userAgent = userAgent;
        this.uri = uri;
    }

    @Override
    public void buildRenderers(VideoPlayer host) {
        com.google.android.exoplayer.upstream.DefaultAllocator allocator = new com.google.android.exoplayer.upstream.DefaultAllocator(65536);
        // Bandwidth events are posted on the player's handler with no listener attached.
        com.google.android.exoplayer.upstream.DefaultBandwidthMeter bandwidthMeter = new com.google.android.exoplayer.upstream.DefaultBandwidthMeter(host.getHandler(), null);
        com.google.android.exoplayer.upstream.DefaultUriDataSource mediaDataSource = new com.google.android.exoplayer.upstream.DefaultUriDataSource(context, bandwidthMeter, userAgent);
        // 64 KiB allocation units and a 16 MiB (16777216 byte) buffer, all in this one source that
        // the three renderers share.
        com.google.android.exoplayer.extractor.ExtractorSampleSource sampleSource = new com.google.android.exoplayer.extractor.ExtractorSampleSource(uri, mediaDataSource, allocator, 16777216);
        com.google.android.exoplayer.MediaCodecVideoTrackRenderer videoRenderer = new com.google.android.exoplayer.MediaCodecVideoTrackRenderer(context, sampleSource, com.google.android.exoplayer.MediaCodecSelector.DEFAULT, 1, 5000L, host.getHandler(), host, 50);
        com.google.android.exoplayer.MediaCodecAudioTrackRenderer audioRenderer = new com.google.android.exoplayer.MediaCodecAudioTrackRenderer(sampleSource, com.google.android.exoplayer.MediaCodecSelector.DEFAULT, null, true, host.getHandler(), host, AudioCapabilities.getCapabilities(context), 3, host.getHeaders());
        com.google.android.exoplayer.text.TextTrackRenderer textRenderer = new com.google.android.exoplayer.text.TextTrackRenderer(sampleSource, host, host.getHandler().getLooper());

        // Same slot layout as SourceLoader: 0 video, 1 audio, 2 text; slot 3 stays null because no
        // metadata renderer is built here.
        TrackRenderer[] rendererArray = new TrackRenderer[4];
        rendererArray[0] = videoRenderer;
        rendererArray[1] = audioRenderer;
        rendererArray[2] = textRenderer;
        host.onRenderersReady(rendererArray, bandwidthMeter);
    }

    @Override
    public void cancel() {
        // All setup runs synchronously in buildRenderers, so there is nothing to cancel.
        return;
    }

}
