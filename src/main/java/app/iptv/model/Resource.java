package app.iptv.model;

/**
 * One server message: id, title and HTML body.
 */
public class Resource {
    private long id;
    private String title;
    private String body;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Creation time, status, type, sender and priority are accepted but not kept.
     */
    public void ignoreLength(long length) {
    }

    public void ignoreKey(String key) {
    }

    public void ignoreHash(String hash) {
    }

    public void ignoreTitle(String title) {
    }

    public void ignoreOffset(long offset) {
    }
}
