// Stand-in for ExoPlayer 1 (r1.5) UriDataSource for this app.
package com.google.android.exoplayer.upstream;

public interface UriDataSource extends DataSource {
    /** The URI opened (after redirects), or null when not open. */
    String getUri();
}
