// Stand-in for ExoPlayer 2.10's DefaultBandwidthMeter for this app: a transfer listener with no estimate (no data is read).
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter implements TransferListener {
    @Deprecated
    public DefaultBandwidthMeter() {
    }
}
