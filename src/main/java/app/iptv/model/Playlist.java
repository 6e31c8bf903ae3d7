package app.iptv.model;

import java.util.ArrayList;
import java.util.List;

/**
 * messages reply: the server messages, and the count of new ones as the start time.
 */
public class Playlist extends BaseEntry {
    private List<Resource> items;

    public List<Resource> getItems() {
        return items;
    }

    public void setItems(ArrayList<Resource> items) {
        this.items = items;
    }

    /**
     * Takes the message count from the "count" object; a missing count leaves it unchanged.
     */
    public void setStartTimeFrom(TimeValue count) {
        if (count != null) setStartTime(count.getValue());
    }
}
