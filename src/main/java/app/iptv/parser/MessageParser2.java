/*
 * Parses a message reply into a LabeledEntry whose Label holds the "message" text and whose status
 * holds any "error" object read by readError; other fields are skipped, and any exception makes
 * parse return null.
 */
package app.iptv.parser;

import app.iptv.model.Label;
import app.iptv.model.LabeledEntry;
import app.iptv.model.StatusInfo;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

public class MessageParser2 extends ParserBase {

    public static LabeledEntry parse(JsonReader jsonReader) {
        LabeledEntry response = null;
        try {
            response = readMessageResponse(jsonReader);
            jsonReader.close();
            return response;
        } catch (Exception e) {
            return null;
        }
    }

    private static LabeledEntry readMessageResponse(JsonReader reader) throws IOException {
        StatusInfo statusInfo = null;
        // Created before reading begins, so the result always has a Label, whose text is left
        // unset when "message" is absent.
        Label label = new Label();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("message")) {
                label.setText(reader.nextString());
            }
            else if (name.equals("error")) {
                statusInfo= readError(reader);
            }
            else {
                reader.skipValue();
            }
        }
        reader.endObject();

        LabeledEntry response = new LabeledEntry();
        response.setLabel(label);
        response.setStatus(statusInfo);
        return response;
    }

}
