// Stand-in for ExoPlayer 2.10's DefaultDataSourceFactory for this app: a factory the app hands to its sources (the stand-in reads nothing).
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {
    public DefaultDataSourceFactory(Context context, String userAgent, TransferListener listener) {
    }
}
