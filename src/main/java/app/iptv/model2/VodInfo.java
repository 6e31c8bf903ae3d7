/*
 * Describes a video item by title, tags and key-value attributes, all null until set;
 * setDescription accepts a value but stores nothing.
 */
package app.iptv.model2;

public class VodInfo {

    private String[] tags;
    private Attribute[] attributes;
    private String title;

    public String[] getTags() {
        return tags;
    }

    public Attribute[] getAttributes() {
        return attributes;
    }

    public String getTitle() {
        return title;
    }

    public void setTags(String[] tags) {
        this.tags = tags;
    }

    public void setDescription(String description) {
    }

    public void setAttributes(Attribute[] attributes) {
        this.attributes = attributes;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Public key-value pair with no accessors; both fields start null.
     */
    public static class Attribute {
        public String key;
        public String value;
    }
}
