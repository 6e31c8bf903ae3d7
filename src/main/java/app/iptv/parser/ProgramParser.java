/*
 * Parses a single-channel program guide reply into a SegmentCatalog with one Segment per program,
 * in reply order. parse drives readEpgResponse, which reads the epg array, the error and the
 * messages fields. Any exception is swallowed and parse returns null.
 */
package app.iptv.parser;

import app.iptv.model.Segment;
import app.iptv.model.SegmentCatalog;
import app.iptv.model.StatusInfo;
import com.google.gson.stream.JsonReader;

import java.io.IOException;

import java.util.ArrayList;

public class ProgramParser extends ParserBase {

    public static SegmentCatalog parse(JsonReader reader) {
        SegmentCatalog response = null;
        try {
            response = readEpgResponse(reader);
            reader.close();
        } catch (Exception e) {
        }
        return response;
    }

    private static SegmentCatalog readEpgResponse(JsonReader reader) throws IOException {
        SegmentCatalog response = null;
        ArrayList<Segment> programs = null;
        // Set to -1 when absent and forwarded through setStartTime. programs stays null when there
        // is no epg key.
        Long messages = -1L;
        StatusInfo error = null;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("epg")) {
                programs = readPrograms(reader);
            } else if (name.equals("error")) {
                error = readError(reader);
            } else if (name.equals("messages")) {
                messages = reader.nextLong();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        response = new SegmentCatalog();
        response.setSegments(programs);
        response.setStatus(error);
        response.setStartTime(messages);
        return response;
    }

    /**
     * The numeric ut_start and ut_stop become the start and end offsets and timeshift becomes the
     * offset; the text t_start goes to ignoreTag. For example, ut_start 100 and ut_stop 160 give
     * offsets 100 and 160.
     */
    private static Segment readProgram(JsonReader reader) throws IOException {
        Segment program = null;
        // Fields absent from an entry keep 0 or null; a JSON null in one of them throws and voids
        // the whole parse.
        Long start = 0L, stop = 0L, offset = 0L;
        String programName = null, tstart = null;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("ut_start")) {
                start = reader.nextLong();
            } else if (name.equals("ut_stop")) {
                stop = reader.nextLong();
            } else if (name.equals("timeshift")) {
                offset = reader.nextLong();
            } else if (name.equals("progname")) {
                programName = reader.nextString();
            } else if (name.equals("t_start")) {
                tstart = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        program = new Segment();
        program.setName(programName);
        program.ignoreTag(tstart);
        program.setStartOffset(start);
        program.setEndOffset(stop);
        program.setOffset(offset);
        return program;
    }

    /**
     * Every element must be an object; any other token aborts the parse with a null result.
     */
    private static ArrayList<Segment> readPrograms(JsonReader reader) throws IOException {
        ArrayList<Segment> programs = new ArrayList<Segment>();
        reader.beginArray();
        while (reader.hasNext()) {
            Segment program = readProgram(reader);
            programs.add(program);
        }
        reader.endArray();
        return programs;
    }

}
