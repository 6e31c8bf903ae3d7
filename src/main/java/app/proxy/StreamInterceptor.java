/*
 * Abstract hook that ProxyServer feeds proxied body blocks, one copy per client.
 */
package app.proxy;

public abstract class StreamInterceptor {
    public boolean stopRequested = false;

    public abstract int process(byte[] buf, int length);
    public abstract int getChunkSize();
    public abstract StreamInterceptor next();
}
