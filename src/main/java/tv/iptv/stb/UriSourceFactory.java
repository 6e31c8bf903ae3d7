package tv.iptv.stb;

import android.content.Context;
import android.net.Uri;

import d.b.a.a.b0.a;
import d.b.a.a.z;

public class UriSourceFactory implements VideoPlayer.PlayerHost {
    private final Context context;
    private final String userAgent;
    private final Uri uri;

    public UriSourceFactory(Context context, String userAgent, Uri uri) {
        this.context = context;
        this.userAgent = userAgent;
        this.uri = uri;
    }

    @Override
    public void onReleased(VideoPlayer host) {
        // Rebuilt on every call: 65536 is passed here and 16777216 (16 MiB) below.
        d.b.a.a.i0.i_2 allocator = new d.b.a.a.i0.i_2(65536);
        d.b.a.a.i0.j_2 bandwidthMeter = new d.b.a.a.i0.j_2(host.getHandler(), null);
        d.b.a.a.i0.l mediaDataSource = new d.b.a.a.i0.l(context, bandwidthMeter, userAgent);
        d.b.a.a.e0.h_2 sampleSource = new d.b.a.a.e0.h_2(uri, mediaDataSource, allocator, 16777216);
        d.b.a.a.r videoRenderer = new d.b.a.a.r(context, sampleSource, d.b.a.a.o.a, 1, 5000L, host.getHandler(), host, 50);
        d.b.a.a.n audioRenderer = new d.b.a.a.n(sampleSource, d.b.a.a.o.a, null, true, host.getHandler(), host, a.a(context), 3, host.getHeaders());
        d.b.a.a.h0.g_2 textRenderer = new d.b.a.a.h0.g_2(sampleSource, host, host.getHandler().getLooper());

        // Slots 0 to 2 use the same order as SourceLoader, and slot 3 is left null here.
        z[] rendererArray = new z[4];
        rendererArray[0] = videoRenderer;
        rendererArray[1] = audioRenderer;
        rendererArray[2] = textRenderer;
        host.onRenderersReady(rendererArray, bandwidthMeter);
    }

    @Override
    public void cancel() {
        // All setup runs synchronously in onReleased, so there is nothing to cancel.
        return;
    }

}
