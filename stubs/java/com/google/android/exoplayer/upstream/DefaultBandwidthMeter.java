// Stand-in for ExoPlayer 1 (r1.5) DefaultBandwidthMeter for this app: told of the transfers, it keeps no estimate.
package com.google.android.exoplayer.upstream;

import android.os.Handler;

public final class DefaultBandwidthMeter implements BandwidthMeter {
    public DefaultBandwidthMeter() {
    }

    public DefaultBandwidthMeter(Handler eventHandler, EventListener eventListener) {
    }

    @Override
    public void onTransferStart() {
    }

    @Override
    public void onBytesTransferred(int bytes) {
    }

    @Override
    public void onTransferEnd() {
    }
}
