package tv.iptv.stb;

import android.content.Context;
import android.os.Handler;

import d.b.a.a.f0.b_2;
import d.b.a.a.f0.c_2;
import d.b.a.a.g0.d_2;
import d.b.a.a.x;
import d.b.a.a.z;

import java.io.IOException;

/**
 * The playlist at url is loaded asynchronously, and the renderers are built only in the success
 * callback.
 */
public class SourceLoader implements VideoPlayer.PlayerHost {
    private final Context context;
    private final String userAgent;
    private final String url;

    private LoaderCallback loader;

    public SourceLoader(Context context, String userAgent, String url) {
        this.context = context;
        this.userAgent = userAgent;
        this.url = url;
    }

    @Override
    public void onReleased(VideoPlayer host) {
        loader = new LoaderCallback(context, userAgent, url, host);
        loader.start();
    }

    @Override
    public void cancel() {
        // Only sets a flag, so a load in flight still finishes but its callbacks return early. The
        // null check makes repeated calls harmless.
        if (loader != null) {
            loader.cancel();
            loader = null;
        }
    }

    private static final class LoaderCallback implements d.b.a.a.j0.g_2.d_2<d.b.a.a.f0.h_2> {
        private final Context context;
        private final String userAgent;
        private final String url;
        private final d.b.a.a.j0.g_2<d.b.a.a.f0.h_2> loader;
        private final VideoPlayer host;

        private boolean cancelled;

        public LoaderCallback(Context context, String userAgent, String url, VideoPlayer host) {
            this.context = context;
            this.userAgent = userAgent;
            this.url = url;
            this.host = host;

            d.b.a.a.f0.i_2 parser = new d.b.a.a.f0.i_2();
            this.loader = new d.b.a.a.j0.g_2<>(url, new d.b.a.a.i0.l(context, userAgent), parser);
        }

        public void cancel() {
            cancelled = true;
        }

        public void start() {
            // Callbacks arrive on the looper of the host's handler.
            loader.e(host.getHandler().getLooper(), this);
        }

        @Override
        public void b(d.b.a.a.f0.h_2 hlsPlaylist) {
            if (cancelled) {
                return;
            }

            Handler mainHandler = host.getHandler();
            // This load control and bandwidthMeter are shared by the primary source and, when
            // created, the secondary one.
            d.b.a.a.f_2 loadControl = new d.b.a.a.f_2(new d.b.a.a.i0.i_2(65536));
            d.b.a.a.i0.j_2 bandwidthMeter = new d.b.a.a.i0.j_2();
            d.b.a.a.f0.l extractorFactory = new d.b.a.a.f0.l();
            d.b.a.a.i0.l mediaDataSource = new d.b.a.a.i0.l(context, bandwidthMeter, userAgent);
            c_2 primaryChunkSource = new c_2(true, mediaDataSource, url, hlsPlaylist, b_2.b(context), bandwidthMeter, extractorFactory, 1);
            d.b.a.a.f0.j_2 primarySampleSource = new d.b.a.a.f0.j_2(primaryChunkSource, loadControl, 16777216, mainHandler, host, 0);
            d.b.a.a.r videoRenderer = new d.b.a.a.r(context, primarySampleSource, d.b.a.a.o.a, 1, 5000L, mainHandler, host, 50);
            d.b.a.a.n audioRenderer = new d.b.a.a.n(primarySampleSource, d.b.a.a.o.a, null, true, host.getHandler(), host, d.b.a.a.b0.a.a(context), 3, host.getHeaders());
            d_2 id3Renderer = new d_2<>(primarySampleSource, new d.b.a.a.g0.b_2(), host, mainHandler.getLooper());
            x textRenderer;

            // True only for an e_2 playlist whose d is non-empty; every other playlist type gives
            // false.
            boolean haveAudios = (hlsPlaylist instanceof d.b.a.a.f0.e_2) ? !((d.b.a.a.f0.e_2) hlsPlaylist).d.isEmpty() : false;

            if (haveAudios) {
                d.b.a.a.i0.l secondaryMediaDataSource = new d.b.a.a.i0.l(context, bandwidthMeter, userAgent);
                c_2 secondarySource = new c_2(false, secondaryMediaDataSource, url, hlsPlaylist, b_2.c(), bandwidthMeter, extractorFactory, 1);
                // 131072 bytes (128 KiB), against 16777216 for the primary source.
                d.b.a.a.f0.j_2 secondarySampleSource = new d.b.a.a.f0.j_2(secondarySource, loadControl, 131072, mainHandler, host, 2);
                textRenderer = new d.b.a.a.h0.g_2(secondarySampleSource, host, mainHandler.getLooper());
            } else {
                textRenderer = new d.b.a.a.h0.h.f_2(primarySampleSource, host, mainHandler.getLooper());
            }

            // The index decides the slot, not the assignment order: slot 2 gets textRenderer and
            // slot 3 id3Renderer.
            z[] rendererArray = new z[4];
            rendererArray[0] = videoRenderer;
            rendererArray[1] = audioRenderer;
            rendererArray[3] = id3Renderer;
            rendererArray[2] = textRenderer;
            host.onRenderersReady(rendererArray, bandwidthMeter);
        }

        @Override
        public void a(IOException e) {
            // Errors that arrive after cancel are dropped and never reach host.
            if (cancelled) {
                return;
            }
            host.handleError(e);
        }
    }
}
