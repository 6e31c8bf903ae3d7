/*
 * Holds a reply's channel groups, each a MediaCollection, alongside BaseEntry's status and server
 * time.
 */
package app.iptv.model;

import java.util.ArrayList;
import java.util.List;

/**
 * channel_list reply: the channel groups in server order.
 */
public class SectionList extends BaseEntry {
    /**
     * Null until setCollections runs; the getter returns this list itself.
     */
    private List<MediaCollection> collections;

    public List<MediaCollection> getCollections() {
        return collections;
    }

    public void setCollections(ArrayList<MediaCollection> collections) {
        this.collections = collections;
    }
}
