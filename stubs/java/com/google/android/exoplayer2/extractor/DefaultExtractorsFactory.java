// Stand-in for ExoPlayer 2.10's DefaultExtractorsFactory for this app: takes the TS extractor flags (the stand-in extracts nothing).
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory implements ExtractorsFactory {
    public synchronized DefaultExtractorsFactory setTsExtractorFlags(int flags) {
        return this;
    }
}
