// Stand-in for ExoPlayer 1 (r1.5) Extractor for this app: a type only (nothing is extracted).
package com.google.android.exoplayer.extractor;

public interface Extractor {
}
