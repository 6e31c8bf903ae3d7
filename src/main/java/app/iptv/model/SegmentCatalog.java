package app.iptv.model;

import java.util.ArrayList;

/**
 * epg reply: the programs of one channel and day, in order.
 */
public class SegmentCatalog extends BaseEntry {
    private ArrayList<Segment> segments;

    public ArrayList<Segment> getSegments() {
        return segments;
    }

    public void setSegments(ArrayList<Segment> segments) {
        this.segments = segments;
    }
}
