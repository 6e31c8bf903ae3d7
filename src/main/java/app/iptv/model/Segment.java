package app.iptv.model;

/**
 * One EPG program: name, start and end in epoch seconds, and the time shift in hours that the
 * adjusted times add.
 */
public class Segment {
    private String name;
    private long startOffset;
    private long endOffset;
    private long offset;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getStartOffset() {
        return startOffset;
    }

    public void setStartOffset(long startOffset) {
        this.startOffset = startOffset;
    }

    public void setEndOffset(long endOffset) {
        this.endOffset = endOffset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public long getAdjustedStart() {
        return startOffset + offset * 3600;
    }

    public long getAdjustedEnd() {
        return endOffset + offset * 3600;
    }

    /**
     * The t_start text is accepted but not kept.
     */
    public void ignoreTag(String tag) {
    }
}
