/*
 * Shared base of the reply parsers, supplying readError for the error object any reply may
 * contain.
 */
package app.iptv.parser;

import app.iptv.model.StatusInfo;
import com.google.gson.stream.JsonReader;

import java.io.IOException;

public abstract class ParserBase {

    /**
     * Expects the reader at the start of an object, so a JSON null there makes beginObject throw.
     * Absent fields leave code 0 and a null message; other names are skipped.
     */
    protected static StatusInfo readError(JsonReader reader) throws IOException {
        StatusInfo error = null;
        String message = null;
        int code = 0;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("message")) {
                message = reader.nextString();
            } else if (name.equals("code")) {
                code = reader.nextInt();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        error = new StatusInfo();
        error.setMessage(message);
        error.setCode(code);
        return error;
    }
}
