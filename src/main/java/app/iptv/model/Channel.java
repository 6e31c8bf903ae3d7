package app.iptv.model;

/**
 * One playable file of a film (a part or a quality): name is its format, title the name shown,
 * number its file id.
 */
public class Channel {
    private String name;
    private String title;
    private int number;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    /**
     * Codec, height, length, size and url are accepted but not kept.
     */
    public void ignoreUrl(String url) {
    }

    public void ignoreGroup(int group) {
    }

    public void ignoreEpgId(String epgId) {
    }

    public void ignoreCatchup(int catchup) {
    }

    public void ignoreEpgName(String epgName) {
    }
}
