// Stand-in for ExoPlayer 1 (r1.5) ManifestFetcher for this app: singleLoad loads and parses the manifest on a background thread and answers on the given Looper.
package com.google.android.exoplayer.util;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.upstream.UriDataSource;
import com.google.android.exoplayer.upstream.UriLoadable;

import java.io.IOException;

public class ManifestFetcher<T> {

    public interface ManifestCallback<T> {
        void onSingleManifest(T manifest);

        void onSingleManifestError(IOException e);
    }

    private final String manifestUri;
    private final UriDataSource uriDataSource;
    private final UriLoadable.Parser<T> parser;

    public ManifestFetcher(String manifestUri, UriDataSource uriDataSource, UriLoadable.Parser<T> parser) {
        this.manifestUri = manifestUri;
        this.uriDataSource = uriDataSource;
        this.parser = parser;
    }

    public void singleLoad(Looper callbackLooper, final ManifestCallback<T> callback) {
        final Handler callbackHandler = new Handler(callbackLooper);
        final UriLoadable<T> loadable = new UriLoadable<>(manifestUri, uriDataSource, parser);
        Thread thread = new Thread(() -> {
            try {
                loadable.load();
                final T manifest = loadable.getResult();
                // The manifest goes only to the callback and is not kept in this fetcher, unlike
                // ExoPlayer's, which also stores a single load's result.
                callbackHandler.post(() -> callback.onSingleManifest(manifest));
            } catch (IOException | RuntimeException e) {
                final IOException error = e instanceof IOException ? (IOException) e : new IOException(e);
                callbackHandler.post(() -> callback.onSingleManifestError(error));
            }
        }, "ManifestFetcher");
        thread.setDaemon(true);
        thread.start();
    }
}
