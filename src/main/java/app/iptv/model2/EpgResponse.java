/*
 * EPG reply: BaseEntry status fields plus a ProgramList, which is null until set.
 */
package app.iptv.model2;

import app.iptv.model.BaseEntry;

public class EpgResponse extends BaseEntry {

    private ProgramList list;

    public ProgramList getList() {
        return list;
    }

    public void setList(ProgramList list) {
        this.list = list;
    }
}
