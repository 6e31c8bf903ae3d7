// Stand-in for ExoPlayer 1 (r1.5.4) Id3Parser for this app: takes ID3 tracks (no tags are parsed).
package com.google.android.exoplayer.metadata;

import com.google.android.exoplayer.util.MimeTypes;

import java.util.Map;

public final class Id3Parser implements MetadataParser<Map<String, Object>> {
    @Override
    public boolean canParse(String mimeType) {
        return MimeTypes.APPLICATION_ID3.equals(mimeType);
    }
}
