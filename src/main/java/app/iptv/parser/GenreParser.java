/*
 * Parses a genre list reply into a RankedCatalog of RankedItems in reply order. Unlike the other
 * parsers here, its methods are instance methods, and it leaves the reader open for the caller.
 * Any failure is logged through Log2 and parse then returns null.
 */
package app.iptv.parser;

import app.iptv.model.RankedCatalog;
import app.iptv.model.RankedItem;
import app.iptv.model.StatusInfo;
import app.proxy.Log2;
import com.google.gson.stream.JsonReader;

import java.io.IOException;

import java.util.ArrayList;

public class GenreParser extends ParserBase {

    public RankedCatalog parse(JsonReader reader) {
        RankedCatalog response = null;
        try {
            response = readGenresResponse(reader);
        } catch (Exception e) {
            Log2.error("GenresParser", e.toString());
        }
        return response;
    }

    private RankedCatalog readGenresResponse(JsonReader reader) throws IOException {
        RankedCatalog response = null;
        ArrayList<RankedItem> genres = null;
        StatusInfo error = null;
        // Set to -1 unless the reply carries messages, and passed on through setStartTime. The
        // genres list stays null if its key is absent.
        Long messages = -1L;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("genres")) {
                genres = readGenres(reader);
            } else if (name.equals("error")) {
                error = readError(reader);
            } else if (name.equals("messages")) {
                messages = reader.nextLong();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        response = new RankedCatalog();
        response.setItems(genres);
        response.setStatus(error);
        response.setStartTime(messages);
        return response;
    }

    /**
     * Each genre's id becomes its rank, e.g. {"id": 7, "name": "News"} yields rank 7 and name
     * News. Missing fields give rank 0 and a null name.
     */
    private RankedItem readGenre(JsonReader reader) throws IOException {
        RankedItem genre = null;
        int rank = 0;
        String name = null;
        reader.beginObject();
        while (reader.hasNext()) {
            String itemName = reader.nextName();
            if (itemName.equals("id")) {
                rank = reader.nextInt();
            } else if (itemName.equals("name")) {
                name = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        genre = new RankedItem();
        genre.setRank(rank);
        genre.setName(name);
        return genre;
    }

    /**
     * One RankedItem per array element; any element that is not an object throws and aborts the
     * whole parse.
     */
    private ArrayList<RankedItem> readGenres(JsonReader reader) throws IOException {
        ArrayList<RankedItem> genres = new ArrayList<RankedItem>();
        reader.beginArray();
        while (reader.hasNext()) {
            RankedItem genre = readGenre(reader);
            genres.add(genre);
        }
        reader.endArray();
        return genres;
    }

}
