package app.iptv.model.session;

/**
 * A stream server of the login settings: its ip (the value sent back) and its description (the
 * name shown).
 */
public class IpDescription {
    private String ip;
    private String description;

    public String getValue() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getName() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
