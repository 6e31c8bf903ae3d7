/*
 * Reads a session JSON response into a Session, and records the sid pair through Session.saveSid
 * as a side effect of parsing. parseSession reads sid, sid_name, servertime and messages directly,
 * and passes "settings" to parseSettings, which sends each of five known sub-objects to its own
 * parser. Four of them (timeshift, timezone, http_caching, bitrate) read name, value and a string
 * list into a VodInfo, and bitrate also reads a names array of val/title pairs. stream_server
 * instead reads a list of ip/descr objects into a ProgramList. Arrays are collected in ArrayLists
 * and then converted to typed arrays.
 */
package app.iptv.parser;

import app.iptv.model.StatusInfo;
import app.iptv.model2.ArchiveResponse;
import app.iptv.model2.EpgResponse;
import app.iptv.model2.InfoResponse;
import app.iptv.model.session.IpDescription;
import app.iptv.model2.MainData;
import app.iptv.model2.ProgramList;
import app.iptv.model2.SeriesResponse;
import app.iptv.model2.Session;
import app.iptv.model2.VodInfo;
import app.iptv.model2.VodResponse;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.ArrayList;

public class SessionParser extends ParserBase {

    /**
     * Returns the Session, or null on any exception. saveSid runs inside parseSession before
     * close, so an exception thrown by close still gives null even though the sid has already been
     * saved.
     */
    public static Session readSession(JsonReader jsonStream) {
        try {
            Session session = parseSession(jsonStream);
            jsonStream.close();
            return session;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static Session parseSession(JsonReader jsonStream) throws IOException {
        MainData data = null;
        StatusInfo error = null;
        String sidName = null;
        String sid = null;
        // Unlike the other responses, which default to -1, messages and serverTime default to 0
        // when absent.
        int messages = 0;
        Long serverTime = 0L;
        jsonStream.beginObject();
        while (jsonStream.hasNext()) {
            String tag = jsonStream.nextName();
            if (tag.equals("sid")) {
                sid = jsonStream.nextString();
            } else if (tag.equals("sid_name")) {
                sidName = jsonStream.nextString();
            } else if (tag.equals("settings")) {
                data = parseSettings(jsonStream);
            } else if (tag.equals("error")) {
                error = readError(jsonStream);
            } else if (tag.equals("servertime")) {
                serverTime = jsonStream.nextLong();
            } else if (tag.equals("messages")) {
                messages = jsonStream.nextInt();
            } else {
                jsonStream.skipValue();
            }
        }
        jsonStream.endObject();
        Session session = new Session();
        // sid_name is stored through setSidDate, servertime through setEndTime and messages
        // through setStartTime.
        session.setSidDate(sidName);
        session.setSid(sid);
        // This call runs whether or not the keys were present, so it can receive null for either
        // argument.
        Session.saveSid(sidName, sid);
        session.setData(data);
        session.setStatus(error);
        session.setEndTime(serverTime);
        session.setStartTime(messages);
        return session;
    }

    /**
     * Reads the "bitrate" settings block. "name" becomes the description, "value" the title,
     * "list" the tags and "names" the attributes. Only this block fills attributes.
     */
    private static VodResponse parseBitrate(JsonReader jsonStream) throws IOException {
        VodInfo.Attribute[] names = null;
        String description = null;
        String[] list = null;
        String title = null;
        jsonStream.beginObject();
        while (jsonStream.hasNext()) {
            String tag = jsonStream.nextName();
            if (tag.equals("name")) {
                description = jsonStream.nextString();
            } else if (tag.equals("value")) {
                title = jsonStream.nextString();
            } else if (tag.equals("list")) {
                list = parseStringArray(jsonStream);
            } else if (tag.equals("names")) {
                names = parseBitrateNames(jsonStream);
            } else {
                jsonStream.skipValue();
            }
        }
        jsonStream.endObject();
        VodInfo info = new VodInfo();
        info.setTags(list);
        info.setAttributes(names);
        info.setDescription(description);
        info.setTitle(title);
        VodResponse response = new VodResponse();
        response.setInfo(info);
        return response;
    }

    /**
     * Same shape as parseBitrate but without "names", so this VodInfo never has attributes set
     * here. The result is wrapped in an ArchiveResponse.
     */
    private static ArchiveResponse parseHttpCaching(JsonReader jsonStream) throws IOException {
        String description = null;
        String[] list = null;
        String title = null;
        jsonStream.beginObject();
        while (jsonStream.hasNext()) {
            String tag = jsonStream.nextName();
            if (tag.equals("name")) {
                description = jsonStream.nextString();
            } else if (tag.equals("value")) {
                title = jsonStream.nextString();
            } else if (tag.equals("list")) {
                list = parseStringArray(jsonStream);
            } else {
                jsonStream.skipValue();
            }
        }
        jsonStream.endObject();
        VodInfo info = new VodInfo();
        info.setTags(list);
        info.setDescription(description);
        info.setTitle(title);
        ArchiveResponse response = new ArchiveResponse();
        response.setInfo(info);
        return response;
    }

    /**
     * Each element is read with nextString, so numbers are accepted as their text, while a JSON
     * null or a nested value throws. An empty array gives a zero-length array, not null.
     */
    private static String[] parseStringArray(JsonReader jsonStream) throws IOException {
        ArrayList<String> items = new ArrayList<>();
        jsonStream.beginArray();
        while (jsonStream.hasNext()) {
            items.add(jsonStream.nextString());
        }
        jsonStream.endArray();
        return items.toArray(new String[items.size()]);
    }

    /**
     * "val" becomes the attribute's value and "title" its key. Either one stays null when absent.
     */
    private static VodInfo.Attribute parseTitledValue(JsonReader jsonStream) throws IOException {
        String value = null;
        String label = null;
        jsonStream.beginObject();
        while (jsonStream.hasNext()) {
            String tag = jsonStream.nextName();
            if (tag.equals("val")) {
                value = jsonStream.nextString();
            } else if (tag.equals("title")) {
                label = jsonStream.nextString();
            } else {
                jsonStream.skipValue();
            }
        }
        jsonStream.endObject();
        VodInfo.Attribute attr = new VodInfo.Attribute();
        attr.value = value;
        attr.key = label;
        return attr;
    }

    /**
     * Converts the collected pairs to an array in their original order. An empty JSON array gives
     * a zero-length array.
     */
    private static VodInfo.Attribute[] parseBitrateNames(JsonReader jsonStream) throws IOException {
        ArrayList<VodInfo.Attribute> attrs = new ArrayList<>();
        jsonStream.beginArray();
        while (jsonStream.hasNext()) {
            VodInfo.Attribute attr = parseTitledValue(jsonStream);
            attrs.add(attr);
        }
        jsonStream.endArray();
        return attrs.toArray(new VodInfo.Attribute[attrs.size()]);
    }

    /**
     * Reads one stream server entry, with "ip" and "descr" as strings defaulting to null.
     */
    private static IpDescription parseIpDescr(JsonReader jsonStream) throws IOException {
        String ip = null;
        String descr = null;
        jsonStream.beginObject();
        while (jsonStream.hasNext()) {
            String tag = jsonStream.nextName();
            if (tag.equals("ip")) {
                ip = jsonStream.nextString();
            } else if (tag.equals("descr")) {
                descr = jsonStream.nextString();
            } else {
                jsonStream.skipValue();
            }
        }
        jsonStream.endObject();
        IpDescription ipDescription = new IpDescription();
        ipDescription.setIp(ip);
        ipDescription.setDescription(descr);
        return ipDescription;
    }

    /**
     * Keeps the server entries in response order, and each element must be an object.
     */
    private static IpDescription[] parseIpList(JsonReader jsonStream) throws IOException {
        ArrayList<IpDescription> items = new ArrayList<>();
        jsonStream.beginArray();
        while (jsonStream.hasNext()) {
            IpDescription ipDescription = parseIpDescr(jsonStream);
            items.add(ipDescription);
        }
        jsonStream.endArray();
        return items.toArray(new IpDescription[items.size()]);
    }

    /**
     * Sends the settings sub-objects to their parsers: timeshift to setSeries, timezone to
     * setInfo, http_caching to setArchive, stream_server to setEpg and bitrate to setVod. Any
     * block that is absent stays null in MainData.
     */
    private static MainData parseSettings(JsonReader jsonStream) throws IOException {
        SeriesResponse series = null;
        InfoResponse info = null;
        ArchiveResponse archive = null;
        EpgResponse epg = null;
        VodResponse vod = null;
        jsonStream.beginObject();
        while (jsonStream.hasNext()) {
            String tag = jsonStream.nextName();
            if (tag.equals("timeshift")) {
                series = parseTimeshift(jsonStream);
            } else if (tag.equals("timezone")) {
                info = parseTimezone(jsonStream);
            } else if (tag.equals("http_caching")) {
                archive = parseHttpCaching(jsonStream);
            } else if (tag.equals("stream_server")) {
                epg = parseStreamServer(jsonStream);
            } else if (tag.equals("bitrate")) {
                vod = parseBitrate(jsonStream);
            } else {
                jsonStream.skipValue();
            }
        }
        jsonStream.endObject();
        MainData mainData = new MainData();
        mainData.setSeries(series);
        mainData.setInfo(info);
        mainData.setArchive(archive);
        mainData.setEpg(epg);
        mainData.setVod(vod);
        return mainData;
    }

    /**
     * Reads the "stream_server" block into a ProgramList wrapped in an EpgResponse. "name" goes to
     * setSubtitle, "value" to setName and the ip list to setPrograms.
     */
    private static EpgResponse parseStreamServer(JsonReader jsonStream) throws IOException {
        IpDescription[] list = null;
        String name = null;
        String value = null;
        jsonStream.beginObject();
        while (jsonStream.hasNext()) {
            String tag = jsonStream.nextName();
            if (tag.equals("name")) {
                name = jsonStream.nextString();
            } else if (tag.equals("value")) {
                value = jsonStream.nextString();
            } else if (tag.equals("list")) {
                list = parseIpList(jsonStream);
            } else {
                jsonStream.skipValue();
            }
        }
        jsonStream.endObject();
        ProgramList programs = new ProgramList();
        programs.setPrograms(list);
        programs.setSubtitle(name);
        programs.setName(value);
        EpgResponse response = new EpgResponse();
        response.setList(programs);
        return response;
    }

    /**
     * Reads the "timeshift" block the same way as parseHttpCaching, differing only in the
     * SeriesResponse wrapper.
     */
    private static SeriesResponse parseTimeshift(JsonReader jsonStream) throws IOException {
        String description = null;
        String[] list = null;
        String title = null;
        jsonStream.beginObject();
        while (jsonStream.hasNext()) {
            String tag = jsonStream.nextName();
            if (tag.equals("name")) {
                description = jsonStream.nextString();
            } else if (tag.equals("value")) {
                title = jsonStream.nextString();
            } else if (tag.equals("list")) {
                list = parseStringArray(jsonStream);
            } else {
                jsonStream.skipValue();
            }
        }
        jsonStream.endObject();
        VodInfo info = new VodInfo();
        info.setTags(list);
        info.setDescription(description);
        info.setTitle(title);
        SeriesResponse response = new SeriesResponse();
        response.setInfo(info);
        return response;
    }

    /**
     * Reads the "timezone" block: name becomes the description, value the title and list the tags,
     * and the result is wrapped in an InfoResponse.
     */
    private static InfoResponse parseTimezone(JsonReader jsonStream) throws IOException {
        String description = null;
        String[] list = null;
        String title = null;
        jsonStream.beginObject();
        while (jsonStream.hasNext()) {
            String tag = jsonStream.nextName();
            if (tag.equals("name")) {
                description = jsonStream.nextString();
            } else if (tag.equals("value")) {
                title = jsonStream.nextString();
            } else if (tag.equals("list")) {
                list = parseStringArray(jsonStream);
            } else {
                jsonStream.skipValue();
            }
        }
        jsonStream.endObject();
        VodInfo info = new VodInfo();
        info.setTags(list);
        info.setDescription(description);
        info.setTitle(title);
        InfoResponse response = new InfoResponse();
        response.setInfo(info);
        return response;
    }
}
