// Stand-in for ExoPlayer 1 (r1.5) HlsPlaylistParser for this app: parses master (variants, subtitles) and media (segments) m3u8 playlists.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.upstream.UriLoadable;
import com.google.android.exoplayer.util.MimeTypes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HlsPlaylistParser implements UriLoadable.Parser<HlsPlaylist> {
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    @Override
    public HlsPlaylist parse(String connectionUrl, InputStream inputStream) throws IOException {
        List<String> lines = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            line = line.trim();
            if (!line.isEmpty())
                lines.add(line);
        }
        if (lines.isEmpty() || !lines.get(0).startsWith("#EXTM3U"))
            throw new IOException("Input does not start with the #EXTM3U header.");
        for (String line : lines)
            if (line.startsWith("#EXT-X-STREAM-INF:") || line.startsWith("#EXT-X-MEDIA:"))
                return parseMaster(connectionUrl, lines);
        return parseMedia(connectionUrl, lines);
    }

    private static HlsMasterPlaylist parseMaster(String baseUri, List<String> lines) {
        List<Variant> variants = new ArrayList<>();
        List<Variant> subtitles = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.startsWith("#EXT-X-MEDIA:")) {
                Map<String, String> attributes = attributes(line);
                if ("SUBTITLES".equals(attributes.get("TYPE")) && attributes.containsKey("URI"))
                    subtitles.add(new Variant(attributes.get("URI"), new Format(attributes.get("NAME"),
                            MimeTypes.TEXT_VTT, -1, -1, -1, -1, -1, -1, attributes.get("LANGUAGE"), null)));
            } else if (line.startsWith("#EXT-X-STREAM-INF:") && i + 1 < lines.size()
                    && !lines.get(i + 1).startsWith("#")) {
                Map<String, String> attributes = attributes(line);
                int width = -1;
                int height = -1;
                String resolution = attributes.get("RESOLUTION");
                if (resolution != null && resolution.matches("\\d+x\\d+")) {
                    width = Integer.parseInt(resolution.substring(0, resolution.indexOf('x')));
                    height = Integer.parseInt(resolution.substring(resolution.indexOf('x') + 1));
                }
                String bandwidth = attributes.get("BANDWIDTH");
                int bitrate = bandwidth != null && bandwidth.matches("\\d+") ? Integer.parseInt(bandwidth) : -1;
                variants.add(new Variant(lines.get(++i), new Format(Integer.toString(variants.size()),
                        MimeTypes.APPLICATION_M3U8, width, height, -1, -1, -1, bitrate, null, attributes.get("CODECS"))));
            }
        }
        return new HlsMasterPlaylist(baseUri, variants, subtitles);
    }

    private static HlsMediaPlaylist parseMedia(String baseUri, List<String> lines) throws IOException {
        int mediaSequence = 0;
        int targetDurationSecs = 0;
        int version = 1;
        boolean live = true;
        List<HlsMediaPlaylist.Segment> segments = new ArrayList<>();
        long startTimeUs = 0;
        double segmentDurationSecs = 0;
        try {
            for (String line : lines) {
                if (line.startsWith("#EXT-X-TARGETDURATION:"))
                    targetDurationSecs = Integer.parseInt(line.substring(22).trim());
                else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:"))
                    mediaSequence = Integer.parseInt(line.substring(22).trim());
                else if (line.startsWith("#EXT-X-VERSION:"))
                    version = Integer.parseInt(line.substring(15).trim());
                else if (line.startsWith("#EXTINF:"))
                    segmentDurationSecs = Double.parseDouble(line.substring(8).split(",", 2)[0].trim());
                else if (line.equals("#EXT-X-ENDLIST"))
                    live = false;
                else if (!line.startsWith("#")) {
                    // Each segment here keeps only its URI, duration and start time, because
                    // #EXT-X-KEY, #EXT-X-BYTERANGE and #EXT-X-DISCONTINUITY lines fall through
                    // unread; ExoPlayer 1's parser records encryption, byte range and
                    // discontinuity data on each segment.
                    segments.add(new HlsMediaPlaylist.Segment(line, segmentDurationSecs, startTimeUs));
                    startTimeUs += (long) (segmentDurationSecs * 1000000);
                    segmentDurationSecs = 0;
                }
            }
        } catch (NumberFormatException e) {
            throw new IOException("Malformed playlist tag", e);
        }
        return new HlsMediaPlaylist(baseUri, mediaSequence, targetDurationSecs, version, live, segments);
    }

    private static Map<String, String> attributes(String line) {
        Map<String, String> attributes = new HashMap<>();
        Matcher matcher = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
        while (matcher.find()) {
            String value = matcher.group(2);
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
                value = value.substring(1, value.length() - 1);
            attributes.put(matcher.group(1), value);
        }
        return attributes;
    }
}
