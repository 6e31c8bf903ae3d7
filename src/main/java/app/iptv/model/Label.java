package app.iptv.model;

/**
 * Text of a reply's "message".
 */
public class Label {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * The message code is accepted but not kept.
     */
    public void ignoreIndex(int index) {
    }
}
