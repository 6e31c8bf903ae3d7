// Stand-in for ExoPlayer 1 (r1.5) HlsPlaylist for this app: a parsed m3u8 playlist.
package com.google.android.exoplayer.hls;

public abstract class HlsPlaylist {
}
