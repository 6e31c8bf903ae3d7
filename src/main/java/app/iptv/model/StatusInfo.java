package app.iptv.model;

/**
 * Error object of a reply: the server's message and its numeric code.
 */
public class StatusInfo {
    private String message;
    private int code;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
