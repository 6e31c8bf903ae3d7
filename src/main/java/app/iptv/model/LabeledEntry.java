package app.iptv.model;

/**
 * Reply that carries one message text (favourites and settings_set).
 */
public class LabeledEntry extends BaseEntry {
    private Label label;

    public Label getLabel() {
        return label;
    }

    public void setLabel(Label label) {
        this.label = label;
    }
}
