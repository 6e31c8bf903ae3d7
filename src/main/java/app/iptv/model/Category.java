package app.iptv.model;

import java.util.ArrayList;

/**
 * epg_current entry of one channel: count is the channel id, segments its current program.
 */
public class Category {
    private int count;
    private ArrayList<Segment> segments;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * The channel name is accepted but not kept.
     */
    public void ignoreLabel(String label) {
    }

    public ArrayList<Segment> getSegments() {
        return segments;
    }

    public void setSegments(ArrayList<Segment> segments) {
        this.segments = segments;
    }
}
