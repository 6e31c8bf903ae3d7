/*
 * Parses a multi-channel EPG reply into a CategoryCatalog holding one Category per channel, each
 * with one Segment per program. Parsing descends through the reply object, the channel array, each
 * channel object, its program array and each program object. Each reader consumes exactly its own
 * value, so the stream stays aligned. Any exception is swallowed without logging and parse returns
 * null.
 */
package app.iptv.parser;

import app.iptv.model.Category;
import app.iptv.model.CategoryCatalog;
import app.iptv.model.Segment;
import app.iptv.model.StatusInfo;
import com.google.gson.stream.JsonReader;

import java.io.IOException;

import java.util.ArrayList;

public class EpgParser extends ParserBase {

    public static CategoryCatalog parse(JsonReader reader) {
        CategoryCatalog response = null;
        try {
            response = readEpgResponse(reader);
            reader.close();
        } catch (Exception e) {
        }
        return response;
    }

    private static CategoryCatalog readEpgResponse(JsonReader reader) throws IOException {
        CategoryCatalog response = null;
        // Stays null when the reply has no epg key, but becomes an empty list when the array is
        // present and empty.
        ArrayList<Category> categories = null;
        StatusInfo error = null;
        // Defaults to -1 when the reply has no messages field; it is stored through setStartTime.
        Long messages = -1L;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("epg")) {
                categories = readChannels(reader);
            } else if (name.equals("error")) {
                error = readError(reader);
            } else if (name.equals("messages")) {
                messages = reader.nextLong();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        response = new CategoryCatalog();
        response.setCategories(categories);
        response.setStatus(error);
        response.setStartTime(messages);
        return response;
    }

    private static Segment readEpgEntry(JsonReader reader) throws IOException {
        Segment entry = null;
        String programName = null;
        // Fields missing from a program entry keep 0 or null; a JSON null in one of them throws
        // and voids the whole parse.
        Long start = 0L, end = 0L, offset = 0L;

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("epg_start")) {
                start = reader.nextLong();
            } else if (name.equals("epg_progname")) {
                programName = reader.nextString();
            } else if (name.equals("epg_end")) {
                end = reader.nextLong();
            } else if (name.equals("timeshift")) {
                offset = reader.nextLong();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        entry = new Segment();
        entry.setName(programName);
        // epg_start and epg_end become the start and end offsets and timeshift becomes the offset,
        // all copied unchanged.
        entry.setEndOffset(end);
        entry.setStartOffset(start);
        entry.setOffset(offset);
        return entry;
    }

    private static Category readChannelEntry(JsonReader reader) throws IOException {
        Category entry = null;
        ArrayList<Segment> segments = null;
        int categoryId = 0;
        String categoryName = null;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("cid")) {
                categoryId = reader.nextInt();
            } else if (name.equals("name")) {
                categoryName = reader.nextString();
            } else if (name.equals("epg")) {
                segments = readEpgList(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        entry = new Category();
        // The channel id cid is stored through setCount and the name is passed to ignoreLabel; a
        // channel without an epg array keeps null segments.
        entry.setCount(categoryId);
        entry.ignoreLabel(categoryName);
        entry.setSegments(segments);
        return entry;
    }

    /**
     * Each array element must be an object, or readChannelEntry throws and the whole parse yields
     * null.
     */
    private static ArrayList<Category> readChannels(JsonReader reader) throws IOException {
        ArrayList<Category> categories = new ArrayList<Category>();
        reader.beginArray();
        while (reader.hasNext()) {
            Category category = readChannelEntry(reader);
            categories.add(category);
        }
        reader.endArray();
        return categories;
    }

    /**
     * Reads the channel's program array, one segment per program, in reply order.
     */
    private static ArrayList<Segment> readEpgList(JsonReader reader) throws IOException {
        ArrayList<Segment> segments = new ArrayList<Segment>();
        reader.beginArray();
        while (reader.hasNext()) {
            Segment segment = readEpgEntry(reader);
            segments.add(segment);
        }
        reader.endArray();
        return segments;
    }

}
