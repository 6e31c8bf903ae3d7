/*
 * Builds ExoPlayer renderers for an HLS stream once its playlist has been fetched. buildRenderers
 * starts a one-off asynchronous playlist load whose callbacks run on the looper of the player's
 * handler. onSingleManifest then wires video, audio, metadata and text renderers to sample sources
 * and passes them to the player through onRenderersReady. cancel only marks the pending loader, so
 * a playlist or error arriving afterwards is dropped instead of delivered.
 */
package tv.iptv.stb;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer.hls.DefaultHlsTrackSelector;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.metadata.MetadataTrackRenderer;
import com.google.android.exoplayer.SampleSourceTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;

import java.io.IOException;

public class SourceLoader implements VideoPlayer.PlayerHost {
    private final Context context;
    private final String userAgent;
    private final String url;

    /**
     * Null until buildRenderers runs and again after cancel.
     */
    private LoaderCallback loader;

    public SourceLoader(Context context, String userAgent, String url) {
        this.context = context;
        this.userAgent = userAgent;
        this.url = url;
    }

    @Override
    public void buildRenderers(VideoPlayer host) {
        // Each call makes a new loader and overwrites the field; an earlier loader stays
        // uncancelled unless cancel ran first.
        loader = new LoaderCallback(context, userAgent, url, host);
        loader.start();
    }

    @Override
    public void cancel() {
        // Does nothing when no loader is pending, so it can be called before buildRenderers or
        // more than once.
        if (loader != null) {
            loader.cancel();
            loader = null;
        }
    }

    private static final class LoaderCallback implements com.google.android.exoplayer.util.ManifestFetcher.ManifestCallback<com.google.android.exoplayer.hls.HlsPlaylist> {
        private final Context context;
        private final String userAgent;
        private final String url;
        private final com.google.android.exoplayer.util.ManifestFetcher<com.google.android.exoplayer.hls.HlsPlaylist> manifestFetcher;
        private final VideoPlayer host;

        /**
         * Set by cancel and checked at the top of both callbacks; the fetch itself keeps running.
         */
        private boolean cancelled;

        public LoaderCallback(Context context, String userAgent, String url, VideoPlayer host) {
            this.context = context;
            this.userAgent = userAgent;
            this.url = url;
            this.host = host;

            com.google.android.exoplayer.hls.HlsPlaylistParser parser = new com.google.android.exoplayer.hls.HlsPlaylistParser();
            // Fetches the playlist at url with the given user agent and parses it as HLS.
            this.manifestFetcher = new com.google.android.exoplayer.util.ManifestFetcher<>(url, new com.google.android.exoplayer.upstream.DefaultUriDataSource(context, userAgent), parser);
        }

        public void cancel() {
            cancelled = true;
        }

        public void start() {
            // Callbacks arrive on the looper of the player's handler, the same handler the
            // renderers post their events to.
            manifestFetcher.singleLoad(host.getHandler().getLooper(), this);
        }

        @Override
        public void onSingleManifest(com.google.android.exoplayer.hls.HlsPlaylist hlsPlaylist) {
            if (cancelled) {
                return;
            }

            Handler mainHandler = host.getHandler();
            // One load control with 64 KiB allocation units serves both the main and the subtitle
            // sample source, so their buffers come from the same pool.
            com.google.android.exoplayer.DefaultLoadControl loadControl = new com.google.android.exoplayer.DefaultLoadControl(new com.google.android.exoplayer.upstream.DefaultAllocator(65536));
            com.google.android.exoplayer.upstream.DefaultBandwidthMeter bandwidthMeter = new com.google.android.exoplayer.upstream.DefaultBandwidthMeter();
            // Shared by both chunk sources so timestamps from the main and subtitle streams are
            // adjusted on one basis.
            com.google.android.exoplayer.hls.PtsTimestampAdjusterProvider timestampAdjusterProvider = new com.google.android.exoplayer.hls.PtsTimestampAdjusterProvider();
            com.google.android.exoplayer.upstream.DefaultUriDataSource mediaDataSource = new com.google.android.exoplayer.upstream.DefaultUriDataSource(context, bandwidthMeter, userAgent);
            HlsChunkSource primaryChunkSource = new HlsChunkSource(true, mediaDataSource, url, hlsPlaylist, DefaultHlsTrackSelector.newDefaultInstance(context), bandwidthMeter, timestampAdjusterProvider, 1);
            // The main stream contributes 16 MiB (16777216 bytes) of buffer and reports events
            // with source id 0.
            com.google.android.exoplayer.hls.HlsSampleSource primarySampleSource = new com.google.android.exoplayer.hls.HlsSampleSource(primaryChunkSource, loadControl, 16777216, mainHandler, host, 0);
            com.google.android.exoplayer.MediaCodecVideoTrackRenderer videoRenderer = new com.google.android.exoplayer.MediaCodecVideoTrackRenderer(context, primarySampleSource, com.google.android.exoplayer.MediaCodecSelector.DEFAULT, 1, 5000L, mainHandler, host, 50);
            com.google.android.exoplayer.MediaCodecAudioTrackRenderer audioRenderer = new com.google.android.exoplayer.MediaCodecAudioTrackRenderer(primarySampleSource, com.google.android.exoplayer.MediaCodecSelector.DEFAULT, null, true, host.getHandler(), host, com.google.android.exoplayer.audio.AudioCapabilities.getCapabilities(context), 3, host.getHeaders());
            MetadataTrackRenderer id3Renderer = new MetadataTrackRenderer<>(primarySampleSource, new com.google.android.exoplayer.metadata.Id3Parser(), host, mainHandler.getLooper());
            SampleSourceTrackRenderer textRenderer;

            // True only for a master playlist with subtitles; every other playlist type gives
            // false.
            boolean hasSubtitles = (hlsPlaylist instanceof com.google.android.exoplayer.hls.HlsMasterPlaylist) ? !((com.google.android.exoplayer.hls.HlsMasterPlaylist) hlsPlaylist).subtitles.isEmpty() : false;

            if (hasSubtitles) {
                com.google.android.exoplayer.upstream.DefaultUriDataSource secondaryMediaDataSource = new com.google.android.exoplayer.upstream.DefaultUriDataSource(context, bandwidthMeter, userAgent);
                HlsChunkSource secondaryChunkSource = new HlsChunkSource(false, secondaryMediaDataSource, url, hlsPlaylist, DefaultHlsTrackSelector.newVttInstance(), bandwidthMeter, timestampAdjusterProvider, 1);
                // The subtitle source adds 128 KiB (131072 bytes) and reports events with source
                // id 2.
                com.google.android.exoplayer.hls.HlsSampleSource secondarySampleSource = new com.google.android.exoplayer.hls.HlsSampleSource(secondaryChunkSource, loadControl, 131072, mainHandler, host, 2);
                textRenderer = new com.google.android.exoplayer.text.TextTrackRenderer(secondarySampleSource, host, mainHandler.getLooper());
            } else {
                // Without a separate subtitle playlist, EIA-608 captions are read from the primary
                // sample source.
                textRenderer = new com.google.android.exoplayer.text.eia608.Eia608TrackRenderer(primarySampleSource, host, mainHandler.getLooper());
            }

            // Slot layout is 0 video, 1 audio, 2 text, 3 ID3 metadata, whatever order the
            // assignments below run in.
            TrackRenderer[] rendererArray = new TrackRenderer[4];
            rendererArray[0] = videoRenderer;
            rendererArray[1] = audioRenderer;
            rendererArray[3] = id3Renderer;
            rendererArray[2] = textRenderer;
            host.onRenderersReady(rendererArray, bandwidthMeter);
        }

        @Override
        public void onSingleManifestError(IOException e) {
            if (cancelled) {
                return;
            }
            // Playlist load failures reach the player only while the loader is not cancelled.
            host.handleError(e);
        }
    }
}
