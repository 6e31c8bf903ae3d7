package app.iptv.model;

/**
 * Root of every parsed reply: the error status, the message count (start time) and the server
 * time (end time). A null status means success.
 */
public class BaseEntry {
    private StatusInfo status;
    private long startTime;
    private long endTime;

    public StatusInfo getStatus() {
        return status;
    }

    public void setStatus(StatusInfo status) {
        this.status = status;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
