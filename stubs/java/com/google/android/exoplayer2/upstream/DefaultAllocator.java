// Stand-in for ExoPlayer 2.10's DefaultAllocator for this app: keeps its allocation size.
package com.google.android.exoplayer2.upstream;

public final class DefaultAllocator {
    private final int individualAllocationSize;

    public DefaultAllocator(boolean trimOnReset, int individualAllocationSize) {
        this.individualAllocationSize = individualAllocationSize;
    }

    public int getIndividualAllocationLength() {
        return individualAllocationSize;
    }
}
