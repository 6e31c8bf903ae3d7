// Stand-in for ExoPlayer 2.10's DefaultDataSourceFactory for this app: keeps the user agent it is given.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {
    private final String userAgent;

    public DefaultDataSourceFactory(Context context, String userAgent, TransferListener listener) {
        this.userAgent = userAgent;
    }

    /** Stand-in accessor: the user agent requests would carry. */
    public String getUserAgent() {
        return userAgent;
    }
}
