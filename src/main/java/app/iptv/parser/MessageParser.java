/*
 * Reads a messages JSON response into a Playlist. parseMessageResponse walks the top level and
 * sends the "message" array through parseMessageList and parseMessage, producing Resource objects.
 * It also sends the "count" object through parseCount into a TimeValue and the error value to
 * readError. readMessages wraps all of this, closing the reader on success and returning null on
 * any exception.
 */
package app.iptv.parser;

import app.iptv.model.Playlist;
import app.iptv.model.Resource;
import app.iptv.model.StatusInfo;
import app.iptv.model.TimeValue;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.ArrayList;

public class MessageParser extends ParserBase {

    /**
     * Returns the parsed Playlist, or null for malformed input, wrongly typed values or I/O
     * failure.
     */
    public static Playlist readMessages(JsonReader jsonStream) {
        try {
            Playlist scheduledResponse = parseMessageResponse(jsonStream);
            jsonStream.close();
            return scheduledResponse;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Reads the counter object. "all" goes to ignoreValue and "new" to setValue; both are read as
     * long and default to 0 when absent.
     */
    private static TimeValue parseCount(JsonReader jsonStream) throws IOException {
        long total = 0;
        long updated = 0;
        jsonStream.beginObject();
        while (jsonStream.hasNext()) {
            String tag = jsonStream.nextName();
            if (tag.equals("all")) {
                total = jsonStream.nextLong();
            } else if (tag.equals("new")) {
                updated = jsonStream.nextLong();
            } else {
                jsonStream.skipValue();
            }
        }
        jsonStream.endObject();
        TimeValue count = new TimeValue();
        count.ignoreValue(total);
        count.setValue(updated);
        return count;
    }

    private static Playlist parseMessageResponse(JsonReader jsonStream) throws IOException {
        StatusInfo error = null;
        // count stays null when the response has no "count" key, and setStartTimeFrom receives
        // that null as it is.
        TimeValue count = null;
        ArrayList<Resource> channels = null;
        jsonStream.beginObject();
        while (jsonStream.hasNext()) {
            String tag = jsonStream.nextName();
            if (tag.equals("message")) {
                // The singular "message" key holds an array of messages. Anything other than an
                // array there makes beginArray throw.
                channels = parseMessageList(jsonStream);
            } else if (tag.equals("count")) {
                count = parseCount(jsonStream);
            } else if (tag.equals("error")) {
                error = readError(jsonStream);
            } else {
                jsonStream.skipValue();
            }
        }
        jsonStream.endObject();
        Playlist response = new Playlist();
        response.setStartTimeFrom(count);
        response.setStatus(error);
        response.setItems(channels);
        return response;
    }

    /**
     * Reads one message. None of the string reads are null-guarded, so a JSON null under keys such
     * as "from" or "body" throws and the whole response is discarded.
     */
    private static Resource parseMessage(JsonReader jsonStream) throws IOException {
        long id = 0;
        long created = 0;
        String type = null;
        String from = null;
        long days = 0;
        String title = null;
        String status = null;
        String message = null;
        jsonStream.beginObject();
        while (jsonStream.hasNext()) {
            String tag = jsonStream.nextName();
            if (tag.equals("id")) {
                id = jsonStream.nextLong();
            } else if (tag.equals("dt_create")) {
                created = jsonStream.nextLong();
            } else if (tag.equals("status")) {
                status = jsonStream.nextString();
            } else if (tag.equals("type")) {
                type = jsonStream.nextString();
            } else if (tag.equals("from")) {
                from = jsonStream.nextString();
            } else if (tag.equals("title")) {
                title = jsonStream.nextString();
            } else if (tag.equals("body")) {
                message = jsonStream.nextString();
            } else if (tag.equals("priority")) {
                // "priority" is read as a long into days, which later goes to ignoreOffset.
                days = jsonStream.nextLong();
            } else {
                jsonStream.skipValue();
            }
        }
        jsonStream.endObject();

        // Only id, title and body reach set* methods. dt_create, status, type, from and priority
        // go to ignore* methods under different names, for example status goes to ignoreKey.
        Resource resource = new Resource();
        resource.setId(id);
        resource.ignoreLength(created);
        resource.ignoreKey(status);
        resource.ignoreHash(type);
        resource.ignoreTitle(from);
        resource.setTitle(title);
        resource.ignoreOffset(days);
        resource.setBody(message);

        return resource;
    }

    /**
     * An empty array gives an empty list. Messages keep the order in which the server sent them.
     */
    private static ArrayList<Resource> parseMessageList(JsonReader jsonStream) throws IOException {
        ArrayList<Resource> list = new ArrayList<>();
        jsonStream.beginArray();
        while (jsonStream.hasNext()) {
            Resource channel = parseMessage(jsonStream);
            list.add(channel);
        }
        jsonStream.endArray();
        return list;
    }
}
