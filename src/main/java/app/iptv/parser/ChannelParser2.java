/*
 * Turns a JSON channel-list response into a SectionList by reading it token by token with Gson's
 * JsonReader. readChannels is the entry point and calls parseGroupResponse, which walks the
 * top-level object and passes the "groups" array to parseGroupList. parseGroupList calls
 * parseGroup for each element, and parseGroup passes its "channels" array to parseChannelList and
 * parseChannel. Each parser consumes exactly one JSON value and leaves the reader just past it, so
 * its caller can go on with the next name. Unknown keys are skipped, and any exception ends the
 * whole read with a null result.
 */
package app.iptv.parser;

import app.iptv.config.AppConfig;
import app.iptv.model.MediaCollection;
import app.iptv.model.MediaInfo;
import app.iptv.model.SectionList;
import app.iptv.model.StatusInfo;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.ArrayList;

public class ChannelParser2 extends ParserBase {

    /**
     * Returns the parsed SectionList, or null when any exception occurs. Causes include malformed
     * JSON, an I/O failure, or a value of the wrong type, such as a JSON null where a string or
     * number is read. The reader is closed only after a successful parse.
     */
    public static SectionList readChannels(JsonReader jsonStream) {
        try {
            SectionList channelsResponse = parseGroupResponse(jsonStream);
            jsonStream.close();
            return channelsResponse;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static SectionList parseGroupResponse(JsonReader jsonStream) throws IOException {
        // Absent keys keep these defaults: groups and error stay null, and messages stays -1. That
        // -1 is what setStartTime receives when the response has no "messages" key.
        StatusInfo error = null;
        ArrayList<MediaCollection> groups = null;
        long messages = -1;
        jsonStream.beginObject();
        while (jsonStream.hasNext()) {
            String tag = jsonStream.nextName();
            // Keys are matched exactly and case-sensitively. If a key appears twice, the later
            // value overwrites the earlier one.
            if (tag.equals("groups")) {
                groups = parseGroupList(jsonStream);
            } else if (tag.equals("error")) {
                error = readError(jsonStream);
            } else if (tag.equals("messages")) {
                messages = jsonStream.nextLong();
            } else {
                jsonStream.skipValue();
            }
        }
        // Every recognised or skipped value has been consumed by now, so the reader sits on the
        // closing brace unless the input is malformed.
        jsonStream.endObject();
        SectionList response = new SectionList();
        // The "messages" number is stored through setStartTime.
        response.setCollections(groups);
        response.setStatus(error);
        response.setStartTime(messages);
        return response;
    }

    /**
     * Reads one channel object. Keys that are absent keep their defaults: zeros, null strings,
     * false for protection, and 336 for archive. None of the reads here are guarded against JSON
     * null, so a null value for any recognised key throws and the whole response is lost.
     */
    private static MediaInfo parseChannel(JsonReader jsonStream) throws IOException {
        long start = 0, end = 0;
        int id = 0, number = 0, archive = 336, timeshift = 0;
        int bitRate = 0, width = 0, bitDepth = 0;
        boolean password = false;
        String title = null, codec = null, logo = null;
        jsonStream.beginObject();
        while (jsonStream.hasNext()) {
            String tag = jsonStream.nextName();
            if (tag.equals("id")) {
                id = jsonStream.nextInt();
            } else if (tag.equals("name")) {
                title = jsonStream.nextString();
            } else if (tag.equals("is_video")) {
                bitRate = jsonStream.nextInt();
            } else if (tag.equals("have_archive")) {
                width = jsonStream.nextInt();
            } else if (tag.equals("timeshift")) {
                timeshift = jsonStream.nextInt();
            } else if (tag.equals("channel_number")) {
                number = jsonStream.nextInt();
            } else if (tag.equals("archive_hours")) {
                archive = jsonStream.nextInt();
            } else if (tag.equals("icon")) {
                logo = jsonStream.nextString();
            } else if (tag.equals("epg_progname")) {
                codec = jsonStream.nextString();
            } else if (tag.equals("epg_start")) {
                start = jsonStream.nextLong();
            } else if (tag.equals("epg_end")) {
                end = jsonStream.nextLong();
            } else if (tag.equals("hide")) {
                bitDepth = jsonStream.nextInt();
            } else if (tag.equals("protected")) {
                // Reading as long accepts values beyond int range. Only exactly 1 counts as
                // protected, so 0, 2 or -1 all give false.
                password = jsonStream.nextLong() == 1;
            } else {
                jsonStream.skipValue();
            }
        }
        jsonStream.endObject();

        // The model setters receive values under different names. id goes to setFrameRate,
        // channel_number to setChannels, name to setLanguage, is_video to setBitRate, have_archive
        // to setWidth, archive_hours to setHeight, icon to setCodec, epg_progname to setTitle,
        // epg_start and epg_end to setTimestamp and setLength, and hide to setBitDepth. Keep this
        // mapping in step when either side changes.
        MediaInfo channel = new MediaInfo();
        channel.setFrameRate(id);
        channel.setChannels(number);
        channel.setLanguage(title);
        channel.setBitRate(bitRate);
        channel.setWidth(width);
        channel.setHeight(archive);
        channel.setCodec(logo);
        channel.setOrientation(timeshift);
        // The format value is built from AppConfig's host at parse time and the numeric id, not
        // from the "icon" key. For example, id 42 gives a string that ends in /img/ico/42.png.
        String path = AppConfig.getInstance().getHost();
        channel.setFormat("http://" + path + "/img/ico/" + Integer.toString(id) + ".png");
        channel.setTitle(codec);
        channel.setTimestamp(start);
        channel.setLength(end);
        channel.setBitDepth(bitDepth);
        channel.setPasswordProtected(password);

        return channel;
    }

    /**
     * An empty JSON array gives an empty list, not null. A group without a "channels" key instead
     * keeps null entries, because parseGroup only calls this method when the key is present.
     */
    private static ArrayList<MediaInfo> parseChannelList(JsonReader jsonStream) throws IOException {
        ArrayList<MediaInfo> list = new ArrayList<>();
        jsonStream.beginArray();
        while (jsonStream.hasNext()) {
            MediaInfo channel = parseChannel(jsonStream);
            list.add(channel);
        }
        jsonStream.endArray();
        return list;
    }

    /**
     * Reads one group object. The group id is stored through setTotal and the name through
     * setLabel; both default to 0 and null when absent.
     */
    private static MediaCollection parseGroup(JsonReader jsonStream) throws IOException {
        int id = 0;
        String name = null;
        ArrayList<MediaInfo> channels = null;
        jsonStream.beginObject();
        while (jsonStream.hasNext()) {
            String tag = jsonStream.nextName();
            if (tag.equals("id")) {
                id = jsonStream.nextInt();
            } else if (tag.equals("name")) {
                name = jsonStream.nextString();
            } else if (tag.equals("channels")) {
                channels = parseChannelList(jsonStream);
            } else {
                jsonStream.skipValue();
            }
        }
        jsonStream.endObject();

        MediaCollection group = new MediaCollection();
        group.setTotal(id);
        group.setLabel(name);
        group.setEntries(channels);

        return group;
    }

    /**
     * Builds the groups in response order, and an empty array gives an empty list. A non-array
     * value under "groups" makes beginArray throw.
     */
    private static ArrayList<MediaCollection> parseGroupList(JsonReader jsonStream) throws IOException {
        ArrayList<MediaCollection> list = new ArrayList<>();
        jsonStream.beginArray();
        while (jsonStream.hasNext()) {
            MediaCollection href = parseGroup(jsonStream);
            list.add(href);
        }
        jsonStream.endArray();
        return list;
    }
}
