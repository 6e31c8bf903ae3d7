/*
 * Archive reply: BaseEntry status fields plus one VodInfo, null until set.
 */
package app.iptv.model2;

import app.iptv.model.BaseEntry;

public class ArchiveResponse extends BaseEntry {

    private VodInfo info;

    public VodInfo getInfo() {
        return info;
    }

    public void setInfo(VodInfo info) {
        this.info = info;
    }
}
