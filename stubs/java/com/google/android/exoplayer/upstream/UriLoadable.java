// Stand-in for ExoPlayer 1 (r1.5) UriLoadable for this app: loads a URI through a data source and parses it.
package com.google.android.exoplayer.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public final class UriLoadable<T> {

    /** Parses what was loaded. */
    public interface Parser<T> {
        T parse(String connectionUrl, InputStream inputStream) throws IOException;
    }

    private final String url;
    private final UriDataSource dataSource;
    private final Parser<T> parser;
    private volatile T result;

    public UriLoadable(String url, UriDataSource dataSource, Parser<T> parser) {
        this.url = url;
        this.dataSource = dataSource;
        this.parser = parser;
    }

    public T getResult() {
        return result;
    }

    /**
     * A load here can't be cancelled, unlike ExoPlayer's UriLoadable, which is a Loader Loadable
     * with cancelLoad.
     */
    public void load() throws IOException {
        dataSource.open(new DataSpec(Uri.parse(url)));
        try {
            String connectionUrl = dataSource.getUri();
            result = parser.parse(connectionUrl != null ? connectionUrl : url, new InputStream() {
                @Override
                public int read() throws IOException {
                    byte[] one = new byte[1];
                    int n = read(one, 0, 1);
                    return n <= 0 ? -1 : one[0] & 0xFF;
                }

                @Override
                public int read(byte[] buffer, int offset, int length) throws IOException {
                    return length == 0 ? 0 : dataSource.read(buffer, offset, length);
                }
            });
        } finally {
            dataSource.close();
        }
    }
}
