// Stand-in for ExoPlayer 2.10's RenderersFactory for this app (createRenderers reduced to the event handler).
package com.google.android.exoplayer2;

import android.os.Handler;

public interface RenderersFactory {
    Renderer[] createRenderers(Handler eventHandler);
}
