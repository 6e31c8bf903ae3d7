// Stand-in for ExoPlayer 1 (r1.5.4) HlsChunkSource for this app: the tracks of a playlist as its track selector picks them (no chunks are loaded).
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.util.MimeTypes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HlsChunkSource implements HlsTrackSelector.Output {
    private final String playlistUrl;
    private final HlsPlaylist playlist;
    private final List<Variant[]> tracks = new ArrayList<>();

    public HlsChunkSource(boolean isMaster, DataSource dataSource, String playlistUrl, HlsPlaylist playlist,
            HlsTrackSelector trackSelector, BandwidthMeter bandwidthMeter,
            PtsTimestampAdjusterProvider timestampAdjusterProvider, int adaptiveMode) {
        // The data source, bandwidth meter, timestamp adjuster provider and adaptive mode are
        // ignored, so no chunk loading or adaptive switching happens here.
        this.playlistUrl = playlistUrl;
        this.playlist = playlist;
        if (playlist instanceof HlsMasterPlaylist) {
            try {
                trackSelector.selectTracks((HlsMasterPlaylist) playlist, this);
            } catch (IOException e) {
                tracks.clear();
            }
        }
    }

    /** Stand-in accessor: the playlist URL this source plays. */
    public String getPlaylistUrl() {
        return playlistUrl;
    }

    @Override
    public void adaptiveTrack(HlsMasterPlaylist playlist, Variant[] variants) {
        tracks.add(variants);
    }

    @Override
    public void fixedTrack(HlsMasterPlaylist playlist, Variant variant) {
        tracks.add(new Variant[] {variant});
    }

    /**
     * Stand-in: what the tracks are known to be before any media is loaded. Subtitles are WebVTT text; a stream
     * variant is video when its CODECS name a known video codec, sized by its (largest) RESOLUTION.
     */
    List<MediaFormat> getKnownFormats() {
        long durationUs = playlist instanceof HlsMediaPlaylist && !((HlsMediaPlaylist) playlist).live
                ? ((HlsMediaPlaylist) playlist).durationUs : -1;
        List<MediaFormat> formats = new ArrayList<>();
        for (Variant[] track : tracks) {
            Format first = track[0].format;
            if (MimeTypes.TEXT_VTT.equals(first.mimeType)) {
                formats.add(MediaFormat.createTextFormat(first.id, MimeTypes.TEXT_VTT, first.bitrate, durationUs,
                        first.language));
                continue;
            }
            // Variants naming no known video codec, including those without CODECS, yield no
            // format here, whereas the library learns formats from loaded media.
            String videoMimeType = videoMimeType(first.codecs);
            if (videoMimeType == null)
                continue;
            int width = -1;
            int height = -1;
            for (Variant variant : track) {
                width = Math.max(width, variant.format.width);
                height = Math.max(height, variant.format.height);
            }
            formats.add(MediaFormat.createVideoFormat(track.length > 1 ? "adaptive" : first.id, videoMimeType,
                    track.length > 1 ? -1 : first.bitrate, -1, durationUs, width, height, null));
        }
        return formats;
    }

    private static String videoMimeType(String codecs) {
        if (codecs == null)
            return null;
        for (String codec : codecs.split(",")) {
            codec = codec.trim();
            if (codec.startsWith("avc1") || codec.startsWith("avc3"))
                return "video/avc";
            if (codec.startsWith("hvc1") || codec.startsWith("hev1"))
                return "video/hevc";
            if (codec.startsWith("mp4v"))
                return "video/mp4v-es";
        }
        return null;
    }
}
