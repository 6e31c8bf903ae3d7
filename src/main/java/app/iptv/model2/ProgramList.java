/*
 * Named array of IpDescription programs for an EPG reply. setSubtitle accepts a value but stores
 * nothing, so only the programs and the name are kept.
 */
package app.iptv.model2;

import app.iptv.model.session.IpDescription;

public class ProgramList {

    private IpDescription[] programs;
    private String name;

    public IpDescription[] getPrograms() {
        return programs;
    }

    public String getName() {
        return name;
    }

    public void setPrograms(IpDescription[] programs) {
        this.programs = programs;
    }

    public void setSubtitle(String subtitle) {
    }

    public void setName(String name) {
        this.name = name;
    }
}
