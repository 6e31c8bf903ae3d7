// Stand-in for ExoPlayer 1 (r1.5) BandwidthMeter for this app.
package com.google.android.exoplayer.upstream;

public interface BandwidthMeter extends TransferListener {
    interface EventListener {
        void onBandwidthSample(int elapsedMs, long bytes, long bitrate);
    }
}
