package app.iptv.parser;

import app.iptv.model.StatusInfo;
import d.b.b.m.a;

public abstract class ParserBase {

    /**
     * Always returns a StatusInfo, never null. Absent fields leave message null and code 0.
     */
    protected static StatusInfo readError(a reader) {
        StatusInfo error = null;
        String message = null;
        int code = 0;
        reader.g();
        while (reader.O()) {
            String name = reader.m0();
            if (name.equals("message")) {
                message = reader.v0();
            } else if (name.equals("code")) {
                code = reader.h0();
            } else {
                // Names other than message and code fall through here.
                reader.S0();
            }
        }
        reader.C();
        error = new StatusInfo();
        error.setMessage(message);
        error.setCode(code);
        return error;
    }
}
