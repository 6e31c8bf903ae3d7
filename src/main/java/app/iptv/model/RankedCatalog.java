package app.iptv.model;

import java.util.ArrayList;
import java.util.List;

/**
 * vod_genres reply. A new catalog holds an empty, mutable list.
 */
public class RankedCatalog extends BaseEntry {
    private List<RankedItem> items = new ArrayList<>();

    public List<RankedItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<RankedItem> items) {
        this.items = items;
    }
}
