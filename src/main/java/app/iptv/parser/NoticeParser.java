/*
 * Reads a notice JSON response into a LabeledEntry. The "message" object becomes a Label through
 * parseNotice, and the "error" value goes through readError. Other keys are skipped, and any
 * exception makes readNotice return null.
 */
package app.iptv.parser;

import app.iptv.model.Label;
import app.iptv.model.LabeledEntry;
import app.iptv.model.StatusInfo;
import com.google.gson.stream.JsonReader;

import java.io.IOException;

public class NoticeParser extends ParserBase {

    public static LabeledEntry readNotice(JsonReader jsonStream) {
        try {
            LabeledEntry noticeResponse = parseNoticeResponse(jsonStream);
            jsonStream.close();
            return noticeResponse;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * If neither key is present, both the label and the status stay null in the returned entry.
     */
    private static LabeledEntry parseNoticeResponse(JsonReader jsonStream) throws IOException {
        Label notice = null;
        StatusInfo error = null;
        jsonStream.beginObject();
        while (jsonStream.hasNext()) {
            String tag = jsonStream.nextName();
            if (tag.equals("message")) {
                notice = parseNotice(jsonStream);
            } else if (tag.equals("error")) {
                error = readError(jsonStream);
            } else {
                jsonStream.skipValue();
            }
        }
        jsonStream.endObject();
        LabeledEntry response = new LabeledEntry();
        response.setLabel(notice);
        response.setStatus(error);
        return response;
    }

    /**
     * Reads the notice object. "code" defaults to 0 and goes to ignoreIndex, while "text" defaults
     * to null and goes to setText. A JSON null under "text" throws.
     */
    private static Label parseNotice(JsonReader jsonStream) throws IOException {
        int index = 0;
        String value = null;

        jsonStream.beginObject();
        while (jsonStream.hasNext()) {
            String tag = jsonStream.nextName();
            if (tag.equals("text")) {
                value = jsonStream.nextString();
            } else if (tag.equals("code")) {
                index = jsonStream.nextInt();
            } else {
                jsonStream.skipValue();
            }
        }
        jsonStream.endObject();

        Label notice = new Label();
        notice.ignoreIndex(index);
        notice.setText(value);

        return notice;
    }
}
