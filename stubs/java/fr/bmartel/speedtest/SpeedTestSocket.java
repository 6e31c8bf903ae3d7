// Stand-in for the speed-test socket (fr.bmartel.speedtest): downloads http://host:port/uri, reporting progress and rate to its listeners.
package fr.bmartel.speedtest;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SpeedTestSocket {

    private final List<ISpeedTestListener> listeners = new CopyOnWriteArrayList<>();
    private volatile HttpURLConnection connection;
    private volatile boolean closed;

    public void addSpeedTestListener(ISpeedTestListener listener) {
        listeners.add(listener);
    }

    /** Downloads the file on the calling thread and returns when it is done, failed or closed. */
    public void startDownload(String host, int port, String uri) {
        closed = false;
        try {
            connection = (HttpURLConnection) new URL("http", host, port, uri).openConnection();
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                for (ISpeedTestListener l : listeners)
                    l.onDownloadError(code, connection.getResponseMessage());
                return;
            }
            long length = connection.getContentLengthLong(), total = 0, start = System.nanoTime(), lastReport = 0;
            byte[] buf = new byte[16384];
            try (InputStream in = connection.getInputStream()) {
                for (int n; !closed && (n = in.read(buf)) > 0; ) {
                    total += n;
                    long now = System.nanoTime();
                    if (now - lastReport >= 100_000_000L) {
                        lastReport = now;
                        float ops = rate(total, now - start);
                        int percent = length > 0 ? (int) (total * 100 / length) : 0;
                        for (ISpeedTestListener l : listeners)
                            l.onDownloadProgress(percent, ops * 8, ops);
                    }
                }
            }
            if (closed)
                return;
            float ops = rate(total, System.nanoTime() - start);
            for (ISpeedTestListener l : listeners)
                l.onDownloadProgress(100, ops * 8, ops);
            for (ISpeedTestListener l : listeners)
                l.onDownloadPacketsReceived((int) Math.min(total, Integer.MAX_VALUE), ops * 8, ops);
        } catch (IOException e) {
            if (!closed)
                for (ISpeedTestListener l : listeners)
                    l.onDownloadError(-1, String.valueOf(e.getMessage()));
        } finally {
            closeSocket();
        }
    }

    private static float rate(long bytes, long nanos) {
        return nanos > 0 ? bytes * 1e9f / nanos : 0;
    }

    /** Stops a download in progress and releases the connection. */
    public void closeSocket() {
        closed = true;
        HttpURLConnection c = connection;
        connection = null;
        if (c != null)
            c.disconnect();
    }
}
