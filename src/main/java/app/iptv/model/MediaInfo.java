package app.iptv.model;

/**
 * One channel. The generic names carry channel data: frameRate is the id, channels the number,
 * language the name, width the archive flag, height the archive depth in hours, orientation the
 * time shift in hours, format the logo URL, title/timestamp/length the current program and its
 * start and end (epoch seconds), passwordProtected the password protection.
 */
public class MediaInfo implements Cloneable {
    private int frameRate;
    private int channels;
    private String language;
    private int width;
    private int height;
    private int orientation;
    private String format;
    private String title;
    private long timestamp;
    private long length;
    private boolean passwordProtected;

    @Override
    public MediaInfo clone() {
        try {
            return (MediaInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public int getChannels() {
        return channels;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * The is_video flag is accepted but not kept.
     */
    public void setBitRate(int bitRate) {
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * The icon name is accepted but not kept; the logo URL is set through setFormat.
     */
    public void setCodec(String codec) {
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The title up to its first carriage return or line feed; null when there is no title.
     */
    public String getShortTitle() {
        if (title == null) return null;
        int i = title.indexOf('\r');
        int j = title.indexOf('\n');
        if (i < 0 || (j >= 0 && j < i)) i = j;
        return i >= 0 ? title.substring(0, i) : title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    /**
     * The hide flag is accepted but not kept.
     */
    public void setBitDepth(int bitDepth) {
    }

    public boolean isPasswordProtected() {
        return passwordProtected;
    }

    public void setPasswordProtected(boolean passwordProtected) {
        this.passwordProtected = passwordProtected;
    }
}
