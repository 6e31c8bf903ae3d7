// Stand-in for ExoPlayer 2.10's ExtractorsFactory for this app: a type only (nothing is extracted).
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {
}
