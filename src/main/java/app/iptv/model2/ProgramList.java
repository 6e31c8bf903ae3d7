package app.iptv.model2;

/**
 * Named list of programs; the array is returned as stored.
 */
public class ProgramList {

    private Program[] programs;
    private String name;

    public Program[] getPrograms() {
        return programs;
    }

    public String getName() {
        return name;
    }

    public void setPrograms(Program[] programs) {
        this.programs = programs;
    }

    /**
     * The subtitle is accepted but not kept.
     */
    public void setSubtitle(String subtitle) {
    }

    public void setName(String name) {
        this.name = name;
    }
}
