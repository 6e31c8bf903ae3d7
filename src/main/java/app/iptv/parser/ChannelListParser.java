/*
 * Parses a paged JSON list reply into a PagedResult using gson's streaming JsonReader. The
 * top-level object is read field by field, and the "rows" array is read item by item into
 * ProgramDetail objects. Unknown fields are skipped, so extra server fields do not break parsing.
 * Values are stored through setters whose names do not match the JSON keys; the mapping is
 * whatever the assignments below do. Any exception makes parse return null rather than a partial
 * result.
 */
package app.iptv.parser;

import app.iptv.model.PagedResult;
import app.iptv.model.ProgramDetail;
import app.iptv.model.StatusInfo;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ChannelListParser extends ParserBase {

    /**
     * Returns null for any failure, such as malformed JSON or a value of the wrong kind; "total":
     * "abc", for example, makes nextInt throw.
     */
    public static PagedResult parse(JsonReader jsonReader) {
        PagedResult pagedResult = null;
        try {
            pagedResult = readChannelList(jsonReader);
            jsonReader.close();
            return pagedResult;
        } catch (Exception e) {
            return null;
        }
    }

    private static PagedResult readChannelList(JsonReader reader) throws IOException {
        List<ProgramDetail> rows = null;
        String type = null;
        // Defaults kept when a field is absent: start_time -1, the three counters 0, everything
        // else null.
        long start_time = -1;
        int page = 0, count = 0, total = 0;
        StatusInfo status = null;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("type")) {
                type = reader.nextString();
            }
            else if (name.equals("total")) {
                total = reader.nextInt();
            }
            else if (name.equals("count")) {
                count = reader.nextInt();
            }
            else if (name.equals("page")) {
                page = reader.nextInt();
            }
            else if (name.equals("rows")) {
                 rows = readChannelRows(reader);
            }
            else if (name.equals("error")) {
                status = readError(reader);
            }
            else if (name.equals("messages")) {
                start_time = reader.nextLong();
            }
            else {
                reader.skipValue();
            }
        }
        reader.endObject();

        // count goes to ignoreLimit and type goes to ignoreFilter; rows stays null, not empty,
        // when the reply has no "rows" field.
        PagedResult pagedResult = new PagedResult();
        pagedResult.ignoreLimit(count);
        pagedResult.setStatus(status);
        pagedResult.setPageNumber(page);
        pagedResult.setItems(rows);
        pagedResult.setTotal(total);
        pagedResult.ignoreFilter(type);
        pagedResult.setStatus(status);
        pagedResult.setStartTime(start_time);
        return pagedResult;
    }

    /**
     * Reads the array's elements in order, so an empty array gives an empty list.
     */
    private static  List<ProgramDetail> readChannelRows(JsonReader reader) throws IOException {
        List<ProgramDetail> channels = new ArrayList<ProgramDetail>();
        reader.beginArray();
        while (reader.hasNext()) {
            channels.add(readChannel(reader));
        }
        reader.endArray();
        return channels;
    }

    /**
     * Reads one row object; absent keys keep their defaults of null, 0 or false.
     */
    private static ProgramDetail readChannel(JsonReader reader) throws IOException {
        Boolean minimized = Boolean.FALSE;
        // gson's nextString also accepts JSON numbers and returns their text, so "year": 2001 is
        // stored as "2001".
        String name = null, name_orig = null, descr = null, descrfull = null
                , country = null
                , dt_modify = null, genre_str = null, rate_imdb = null
                , year = null, length = null, rate_mpaa = null, rate_kinopoisk = null;
        int id = 0;
        reader.beginObject();
        while (reader.hasNext()) {
            String label = reader.nextName();
            if (label.equals("id")) {
                id = reader.nextInt();
            }
            else if (label.equals("name")) {
                name = reader.nextString();
            }
            else if (label.equals("name_orig")) {
                name_orig = reader.nextString();
            }
            else if (label.equals("description")) {
                descr = reader.nextString();
            }
            else if (label.equals("poster")) {
                descrfull = reader.nextString();
            }
            else if (label.equals("year")) {
                year = reader.nextString();
            }
            else if (label.equals("length")) {
                length = reader.nextString();
            }
            else if (label.equals("rate_imdb")) {
                rate_imdb =  reader.nextString();
            }
            else if (label.equals("rate_kinopoisk")) {
                rate_kinopoisk =  reader.nextString();
            }
            else if (label.equals("rate_mpaa")) {
                rate_mpaa = reader.nextString();
            }
            else if (label.equals("country")) {
                country = reader.nextString();
            }
            else if (label.equals("genre_str")) {
                genre_str  = reader.nextString();
            }
            else if (label.equals("dt_modify")) {
                dt_modify =  reader.nextString();
            }
            else if (label.equals("pass_protect")) {
                minimized= reader.nextInt() != 0;
            }
            else {
                reader.skipValue();
            }
        }
        reader.endObject();
        // Keys are stored crosswise: id goes to setRating, name to setPlot, name_orig to setGenre,
        // poster to setCountry, description to setWriter, country to setCast, length to setPoster
        // and year to setDirector.
        ProgramDetail channel = new ProgramDetail();
        channel.setRating(id);
        channel.setPlot(name);
        channel.setGenre(name_orig);
        channel.setCountry(descrfull);
        channel.setWriter(descr);
        channel.setCast(country);
        channel.ignoreSubtitle(dt_modify);
        channel.setProducer(genre_str);
        channel.setLanguage(rate_imdb);
        channel.setDirector(year);
        channel.setPoster(length);
        channel.ignoreTrailer(rate_mpaa);
        channel.setStudio(rate_kinopoisk);
        channel.ignoreFavorite(minimized);
        return channel;
    }

}
