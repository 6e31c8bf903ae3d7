// Stand-in for ExoPlayer 2.10's DefaultExtractorsFactory for this app: keeps the TS extractor flags it is given.
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory implements ExtractorsFactory {
    private int tsFlags;

    public synchronized DefaultExtractorsFactory setTsExtractorFlags(int flags) {
        tsFlags = flags;
        return this;
    }

    /** Stand-in accessor for the flags set above. */
    public synchronized int getTsExtractorFlags() {
        return tsFlags;
    }
}
