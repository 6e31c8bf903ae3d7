// Stand-in for ExoPlayer 1 (r1.5) DefaultAllocator for this app: takes its allocation size (nothing is buffered).
package com.google.android.exoplayer.upstream;

public final class DefaultAllocator implements Allocator {
    public DefaultAllocator(int individualAllocationSize) {
        if (individualAllocationSize <= 0)
            throw new IllegalArgumentException("allocation size " + individualAllocationSize);
    }
}
