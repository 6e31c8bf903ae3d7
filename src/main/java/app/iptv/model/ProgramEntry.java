package app.iptv.model;

/**
 * vod_info reply: the film, or null when the reply has none.
 */
public class ProgramEntry extends BaseEntry {
    private Program program;

    public Program getProgram() {
        return program;
    }

    public void setProgram(Program program) {
        this.program = program;
    }
}
