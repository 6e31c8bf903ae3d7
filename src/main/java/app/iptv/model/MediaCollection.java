package app.iptv.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A channel group: total is the group id, label its name, entries its channels.
 */
public class MediaCollection {
    private int total;
    private String label;
    private List<MediaInfo> entries = new ArrayList<>();

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public List<MediaInfo> getEntries() {
        return entries;
    }

    public void setEntries(ArrayList<MediaInfo> entries) {
        this.entries = entries;
    }
}
