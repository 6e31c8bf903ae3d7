package app.iptv.parser;

import app.iptv.model.RankedCatalog;
import app.iptv.model.RankedItem;
import app.iptv.model.StatusInfo;
import app.proxy.Log2;
import d.b.b.m.a;

import java.util.ArrayList;

/**
 * Parses the genre list. Unlike the other parsers, its methods are instance methods.
 */
public class GenreParser extends ParserBase {

    /**
     * On an exception this logs under "GenresParser" and returns null.
     */
    public RankedCatalog parse(a reader) {
        RankedCatalog response = null;
        try {
            response = readGenresResponse(reader);
        } catch (Exception e) {
            Log2.error("GenresParser", e.toString());
        }
        return response;
    }

    private RankedCatalog readGenresResponse(a reader) {
        RankedCatalog response = null;
        ArrayList<RankedItem> genres = null;
        StatusInfo error = null;
        // The default of -1 marks an absent messages field, distinct from 0.
        Long messages = -1L;
        reader.g();
        while (reader.O()) {
            String name = reader.m0();
            if (name.equals("genres")) {
                genres = readGenres(reader);
            } else if (name.equals("error")) {
                error = readError(reader);
            } else if (name.equals("messages")) {
                messages = reader.k0();
            } else {
                reader.S0();
            }
        }
        reader.C();
        response = new RankedCatalog();
        // Items stay null when the reply has no "genres" name.
        response.setItems(genres);
        response.setStatus(error);
        response.setStartTime(messages);
        return response;
    }

    /**
     * The "id" value becomes the rank. A missing id gives rank 0, and a missing name stays null.
     */
    private RankedItem readGenre(a reader) {
        RankedItem genre = null;
        int rank = 0;
        String name = null;
        reader.g();
        while (reader.O()) {
            String itemName = reader.m0();
            if (itemName.equals("id")) {
                rank = reader.h0();
            } else if (itemName.equals("name")) {
                name = reader.v0();
            } else {
                reader.S0();
            }
        }
        reader.C();
        genre = new RankedItem();
        genre.setRank(rank);
        genre.setName(name);
        return genre;
    }

    /**
     * Genres are added in the order they are read; no sorting by rank happens here.
     */
    private ArrayList<RankedItem> readGenres(a reader) {
        ArrayList<RankedItem> genres = new ArrayList<RankedItem>();
        reader.d();
        while (reader.O()) {
            RankedItem genre = readGenre(reader);
            genres.add(genre);
        }
        reader.v();
        return genres;
    }

}
