/*
 * Parses a generic server reply, carrying only a server time, a message count and an optional
 * error, into a plain BaseEntry. Failures are swallowed and give null.
 */
package app.iptv.parser;

import app.iptv.model.BaseEntry;
import app.iptv.model.StatusInfo;
import com.google.gson.stream.JsonReader;

import java.io.IOException;

public class ResponseParser extends ParserBase {

    public static BaseEntry parse(JsonReader reader) {
        BaseEntry response = null;
        try {
            response = readResponse(reader);
            reader.close();
        } catch (Exception e) {
        }
        return response;
    }

    private static BaseEntry readResponse(JsonReader reader) throws IOException {
        BaseEntry response = null;
        StatusInfo error = null;
        Long serverTime = 0L;
        // Defaults to 0 here, not -1 as in the list parsers. nextInt throws on a value outside int
        // range, which makes parse return null.
        int messages = 0;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("servertime")) {
                serverTime = reader.nextLong();
            } else if (name.equals("messages")) {
                messages = reader.nextInt();
            } else if (name.equals("error")) {
                error = readError(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        response = new BaseEntry();
        // messages goes to setStartTime and servertime to setEndTime.
        response.setStartTime(messages);
        response.setEndTime(serverTime);
        response.setStatus(error);
        return response;
    }

}
