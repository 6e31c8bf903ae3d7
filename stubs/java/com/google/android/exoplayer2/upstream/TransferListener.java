// Stand-in for ExoPlayer 2.10's TransferListener for this app: a type only.
package com.google.android.exoplayer2.upstream;

public interface TransferListener {
}
