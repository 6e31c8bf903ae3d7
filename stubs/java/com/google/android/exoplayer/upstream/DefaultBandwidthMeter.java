// Stand-in for ExoPlayer 1 (r1.5) DefaultBandwidthMeter for this app: estimates the bitrate of the last transfer period and reports each sample.
package com.google.android.exoplayer.upstream;

import android.os.Handler;
import android.os.SystemClock;

public final class DefaultBandwidthMeter implements BandwidthMeter {
    private final Handler eventHandler;
    private final EventListener eventListener;
    private int streamCount;
    private long sampleStartMs;
    private long sampleBytes;
    private long bitrateEstimate = NO_ESTIMATE;

    public DefaultBandwidthMeter() {
        this(null, null);
    }

    public DefaultBandwidthMeter(Handler eventHandler, EventListener eventListener) {
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    public synchronized long getBitrateEstimate() {
        return bitrateEstimate;
    }

    @Override
    public synchronized void onTransferStart() {
        if (streamCount++ == 0)
            sampleStartMs = SystemClock.elapsedRealtime();
    }

    @Override
    public synchronized void onBytesTransferred(int bytes) {
        sampleBytes += bytes;
    }

    /** Closes a sample: bits per second over the time since the sample started (a sample of 0 ms is not rated). */
    @Override
    public synchronized void onTransferEnd() {
        if (streamCount == 0)
            return;
        long nowMs = SystemClock.elapsedRealtime();
        final int elapsedMs = (int) (nowMs - sampleStartMs);
        final long bytes = sampleBytes;
        if (elapsedMs > 0)
            bitrateEstimate = bytes * 8000 / elapsedMs;
        final long bitrate = bitrateEstimate;
        if (eventHandler != null && eventListener != null)
            eventHandler.post(() -> eventListener.onBandwidthSample(elapsedMs, bytes, bitrate));
        if (--streamCount > 0)
            sampleStartMs = nowMs;
        sampleBytes = 0;
    }
}
