// Stand-in for ExoPlayer 1 (r1.5) MetadataParser for this app.
package com.google.android.exoplayer.metadata;

public interface MetadataParser<T> {
    boolean canParse(String mimeType);
}
