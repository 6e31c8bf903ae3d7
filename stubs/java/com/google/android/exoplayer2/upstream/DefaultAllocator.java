// Stand-in for ExoPlayer 2.10's DefaultAllocator for this app: takes its allocation size (nothing is allocated).
package com.google.android.exoplayer2.upstream;

public final class DefaultAllocator {
    public DefaultAllocator(boolean trimOnReset, int individualAllocationSize) {
    }
}
