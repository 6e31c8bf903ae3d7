package app.iptv.parser;

import app.iptv.model.Segment;
import app.iptv.model.SegmentCatalog;
import app.iptv.model.StatusInfo;
import d.b.b.m.a;

import java.util.ArrayList;

/**
 * Parses a program-list reply into a SegmentCatalog.
 */
public class ProgramParser extends ParserBase {

    /**
     * Returns null if reading throws; the reader is closed only after a successful read.
     */
    public static SegmentCatalog parse(a reader) {
        SegmentCatalog response = null;
        try {
            response = readEpgResponse(reader);
            reader.close();
        } catch (Exception e) {
        }
        return response;
    }

    private static SegmentCatalog readEpgResponse(a reader) {
        SegmentCatalog response = null;
        ArrayList<Segment> programs = null;
        // The default of -1 marks an absent messages field, distinct from 0.
        Long messages = -1L;
        StatusInfo error = null;
        reader.g();
        while (reader.O()) {
            String name = reader.m0();
            if (name.equals("epg")) {
                programs = readPrograms(reader);
            } else if (name.equals("error")) {
                error = readError(reader);
            } else if (name.equals("messages")) {
                messages = reader.k0();
            } else {
                reader.S0();
            }
        }
        reader.C();
        response = new SegmentCatalog();
        response.setSegments(programs);
        response.setStatus(error);
        // The message count is stored as the catalog start time.
        response.setStartTime(messages);
        return response;
    }

    /**
     * ut_start, ut_stop and timeshift become the start, end and offset, defaulting to 0. The
     * t_start text is passed to ignoreTag.
     */
    private static Segment readProgram(a reader) {
        Segment program = null;
        Long start = 0L, stop = 0L, offset = 0L;
        String programName = null, tstart = null;
        reader.g();
        while (reader.O()) {
            String name = reader.m0();
            if (name.equals("ut_start")) {
                start = reader.k0();
            } else if (name.equals("ut_stop")) {
                stop = reader.k0();
            } else if (name.equals("timeshift")) {
                offset = reader.k0();
            } else if (name.equals("progname")) {
                programName = reader.v0();
            } else if (name.equals("t_start")) {
                tstart = reader.v0();
            } else {
                reader.S0();
            }
        }
        reader.C();
        program = new Segment();
        program.setName(programName);
        program.ignoreTag(tstart);
        program.setStartOffset(start);
        program.setEndOffset(stop);
        program.setOffset(offset);
        return program;
    }

    /**
     * Reads successive program entries into a list, keeping their order.
     */
    private static ArrayList<Segment> readPrograms(a reader) {
        ArrayList<Segment> programs = new ArrayList<Segment>();
        reader.d();
        while (reader.O()) {
            Segment program = readProgram(reader);
            programs.add(program);
        }
        reader.v();
        return programs;
    }

}
