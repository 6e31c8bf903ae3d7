package app.iptv.model;

/**
 * A day in the EPG date list: its start in epoch seconds and whether it is marked.
 */
public class TimedFlag {
    private final long time;
    private final boolean enabled;

    public TimedFlag(long time, boolean enabled) {
        this.time = time;
        this.enabled = enabled;
    }

    public long getTime() {
        return time;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
