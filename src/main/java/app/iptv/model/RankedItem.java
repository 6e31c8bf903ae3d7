package app.iptv.model;

/**
 * A VOD genre: rank is its id (-1 stands for all genres), name its title.
 */
public class RankedItem {
    private int rank;
    private String name;

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
