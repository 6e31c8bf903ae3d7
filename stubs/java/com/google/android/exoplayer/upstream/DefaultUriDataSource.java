// Stand-in for ExoPlayer 1 (r1.5) DefaultUriDataSource for this app: reads http(s) URLs (with the user agent).
package com.google.android.exoplayer.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DefaultUriDataSource implements UriDataSource {
    private final TransferListener listener;
    private final String userAgent;
    private InputStream stream;
    private HttpURLConnection connection;
    private String openedUri;

    public DefaultUriDataSource(Context context, String userAgent) {
        this(context, null, userAgent);
    }

    public DefaultUriDataSource(Context context, TransferListener listener, String userAgent) {
        this.listener = listener;
        this.userAgent = userAgent;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        Uri uri = dataSpec.uri;
        String scheme = uri.getScheme();
        long length = -1;
        if ("http".equals(scheme) || "https".equals(scheme)) {
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                connection.disconnect();
                connection = null;
                throw new IOException("Response code: " + code + " for " + uri);
            }
            length = connection.getContentLengthLong();
            stream = connection.getInputStream();
            openedUri = connection.getURL().toString();
        } else {
            // Only http and https URIs open in this stub; ExoPlayer's DefaultUriDataSource also
            // reads file, asset and content URIs.
            throw new IOException("Unsupported URI scheme: " + uri);
        }
        if (listener != null)
            listener.onTransferStart();
        return length;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (stream == null)
            throw new IOException("Not open");
        int read = stream.read(buffer, offset, readLength);
        if (read > 0 && listener != null)
            listener.onBytesTransferred(read);
        return read;
    }

    @Override
    public String getUri() {
        return openedUri;
    }

    @Override
    public void close() throws IOException {
        try {
            if (stream != null)
                stream.close();
        } finally {
            if (connection != null)
                connection.disconnect();
            boolean wasOpen = stream != null;
            stream = null;
            connection = null;
            openedUri = null;
            if (wasOpen && listener != null)
                listener.onTransferEnd();
        }
    }
}
