// Stand-in for ExoPlayer 1 (r1.5) CodecCounters for this app: decoder counters (none counted here).
package com.google.android.exoplayer;

public final class CodecCounters {
}
