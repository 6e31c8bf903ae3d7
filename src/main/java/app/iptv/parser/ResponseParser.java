package app.iptv.parser;

import app.iptv.model.BaseEntry;
import app.iptv.model.StatusInfo;
import d.b.b.m.a;

/**
 * Parses the generic reply that carries server time, message count and error.
 */
public class ResponseParser extends ParserBase {

    /**
     * Returns null if reading throws; the reader is closed only when reading succeeds.
     */
    public static BaseEntry parse(a reader) {
        BaseEntry response = null;
        try {
            response = readResponse(reader);
            reader.close();
        } catch (Exception e) {
        }
        return response;
    }

    private static BaseEntry readResponse(a reader) {
        BaseEntry response = null;
        StatusInfo error = null;
        Long serverTime = 0L;
        int messages = 0;
        reader.g();
        while (reader.O()) {
            String name = reader.m0();
            if (name.equals("servertime")) {
                serverTime = reader.k0();
            } else if (name.equals("messages")) {
                messages = reader.h0();
            } else if (name.equals("error")) {
                error = readError(reader);
            } else {
                reader.S0();
            }
        }
        reader.C();
        // The message count goes into the start time and the server time into the end time. Both
        // are 0 when absent.
        response = new BaseEntry();
        response.setStartTime(messages);
        response.setEndTime(serverTime);
        // Status stays null when the reply has no "error" entry.
        response.setStatus(error);
        return response;
    }

}
