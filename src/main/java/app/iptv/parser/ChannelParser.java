/*
 * Turns a channel stream reply into a StreamInfo using a streaming JSON reader. parse wraps
 * readChannel, logs any failure through Log2 and then returns null, so callers must handle a null
 * result.
 */
package app.iptv.parser;

import app.iptv.model.StatusInfo;
import app.iptv.model2.StreamInfo;
import app.proxy.Log2;
import com.google.gson.stream.JsonReader;

import java.io.IOException;

public class ChannelParser extends ParserBase {

    public static StreamInfo parse(JsonReader reader) {
        StreamInfo response = null;
        try {
            response = readChannel(reader);
            reader.close();
        } catch (Exception e) {
            Log2.error("ChannelParser", e.toString());
        }
        return response;
    }

    /**
     * Reads one JSON object. Unknown names are skipped, absent numbers stay 0 and absent strings
     * stay null. A JSON null in a string or number field makes the reader throw, which parse turns
     * into a null result.
     */
    private static StreamInfo readChannel(JsonReader reader) throws IOException {
        StreamInfo response = null;
        String url = null, adUrl = null, progName = null;
        StatusInfo error = null;
        Long start = 0L, next = 0L, prev = 0L, messages = 0L;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("url")) {
                url = reader.nextString();
            } else if (name.equals("ad_url")) {
                adUrl = reader.nextString();
            } else if (name.equals("progname")) {
                progName = reader.nextString();
            } else if (name.equals("start")) {
                start = reader.nextLong();
            } else if (name.equals("next")) {
                next = reader.nextLong();
            } else if (name.equals("prev")) {
                prev = reader.nextLong();
            } else if (name.equals("error")) {
                error = readError(reader);
            } else if (name.equals("messages")) {
                messages = reader.nextLong();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        response = new StreamInfo();
        response.setUrl(url);
        response.setAdUrl(adUrl);
        response.setProgName(progName);
        response.setStart(start);
        response.setNext(next);
        response.setPrev(prev);
        response.setStatus(error);
        // The messages count is stored through setStartTime; the ad URL, the program name and the
        // time fields go to setters that keep nothing.
        response.setStartTime(messages);
        return response;
    }

}
