package app.iptv.model;

/**
 * Message counts of a messages reply; only the count of new messages is kept.
 */
public class TimeValue {
    private long value;

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    /**
     * The count of all messages is accepted but not kept.
     */
    public void ignoreValue(long value) {
    }
}
