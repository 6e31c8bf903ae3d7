/*
 * Stream reply holding BaseEntry status fields and the playback url. The ad, neighbour, program
 * name and start setters store nothing.
 */
package app.iptv.model2;

import app.iptv.model.BaseEntry;

public class StreamInfo extends BaseEntry {

    private String url;


    public String getUrl() {
        return url;
    }

    public void setAdUrl(String adUrl) {
    }

    public void setNext(long next) {
    }

    public void setPrev(long prev) {
    }

    public void setProgName(String progName) {
    }

    public void setStart(long start) {
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
