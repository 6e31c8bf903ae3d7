// Stand-in for ExoPlayer 1 (r1.5) TransferListener for this app: told of the transfers of a data source.
package com.google.android.exoplayer.upstream;

public interface TransferListener {
    void onTransferStart();

    void onBytesTransferred(int bytesTransferred);

    void onTransferEnd();
}
