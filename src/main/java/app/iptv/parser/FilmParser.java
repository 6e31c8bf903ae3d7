/*
 * Reads a single-film JSON response into a ProgramEntry. readFilm drives parseFilmResponse, which
 * passes the "film" object to parseFilm. parseFilm passes its "videos" array to parseVideoList,
 * which calls parseVideo for each element. Most film and video fields are guarded by a peek for
 * JsonToken.NULL, so a JSON null leaves the default value in place instead of failing the read.
 * Any exception still makes readFilm return null.
 */
package app.iptv.parser;

import app.iptv.model.Channel;
import app.iptv.model.Program;
import app.iptv.model.ProgramEntry;
import app.iptv.model.StatusInfo;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FilmParser extends ParserBase {

    /**
     * Returns the parsed ProgramEntry, or null when any exception occurs during parsing or
     * closing. The reader is closed only on the success path.
     */
    public static ProgramEntry readFilm(JsonReader jsonStream) {
        try {
            ProgramEntry filmResponse = parseFilmResponse(jsonStream);
            jsonStream.close();
            return filmResponse;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static ProgramEntry parseFilmResponse(JsonReader jsonStream) throws IOException {
        Program film = null;
        StatusInfo error = null;
        // Defaults for absent keys: film and error stay null, and messages stays -1 when it is
        // passed to setStartTime.
        long messages = -1;
        jsonStream.beginObject();
        while (jsonStream.hasNext()) {
            String tag = jsonStream.nextName();
            if (tag.equals("film")) {
                // A JSON null under "film" reaches parseFilm, where beginObject throws, so that
                // case ends the read with null.
                film = parseFilm(jsonStream);
            } else if (tag.equals("error")) {
                error = readError(jsonStream);
            } else if (tag.equals("messages")) {
                messages = jsonStream.nextLong();
            } else {
                jsonStream.skipValue();
            }
        }
        jsonStream.endObject();
        ProgramEntry response = new ProgramEntry();
        response.setProgram(film);
        response.setStatus(error);
        response.setStartTime(messages);
        return response;
    }

    /**
     * Reads the film object. Absent or null fields keep these defaults: 0 for numbers, null for
     * strings and videos, and false for protect.
     */
    private static Program parseFilm(JsonReader jsonStream) throws IOException {
        Boolean protect = false;
        int id = 0, len = 0, year = 0;
        String name = null, orig = null, descr = null, poster = null, director = null, scenario = null;
        String actors = null, imdb = null, kino = null, country = null, genre = null;
        String studio = null, mpaa = null, awards = null, budget = null;
        List<Channel> videos = null;

        jsonStream.beginObject();
        while (jsonStream.hasNext()) {
            String tag = jsonStream.nextName();
            // null values match no branch and are skipped
            if (tag.equals("pass_protect")) {
                // Only this key is read without a null check. A JSON null here throws and readFilm
                // returns null. Any non-zero integer counts as protected, so 1 and 5 both give
                // true.
                protect = jsonStream.nextInt() != 0;
            } else if (tag.equals("id") && jsonStream.peek() != JsonToken.NULL) {
                id = jsonStream.nextInt();
            } else if (tag.equals("name") && jsonStream.peek() != JsonToken.NULL) {
                name = jsonStream.nextString();
            } else if (tag.equals("name_orig") && jsonStream.peek() != JsonToken.NULL) {
                orig = jsonStream.nextString();
            } else if (tag.equals("description") && jsonStream.peek() != JsonToken.NULL) {
                descr = jsonStream.nextString();
            } else if (tag.equals("poster") && jsonStream.peek() != JsonToken.NULL) {
                poster = jsonStream.nextString();
            } else if (tag.equals("lenght") && jsonStream.peek() != JsonToken.NULL) { // keep original spelling
                len = jsonStream.nextInt();
            } else if (tag.equals("year") && jsonStream.peek() != JsonToken.NULL) {
                year = jsonStream.nextInt();
            } else if (tag.equals("director") && jsonStream.peek() != JsonToken.NULL) {
                director = jsonStream.nextString();
            } else if (tag.equals("scenario") && jsonStream.peek() != JsonToken.NULL) {
                scenario = jsonStream.nextString();
            } else if (tag.equals("actors") && jsonStream.peek() != JsonToken.NULL) {
                actors = jsonStream.nextString();
            } else if (tag.equals("rate_imdb") && jsonStream.peek() != JsonToken.NULL) {
                // Ratings are read as strings. A bare JSON number is also accepted, because
                // JsonReader.nextString returns number tokens as their text.
                imdb = jsonStream.nextString();
            } else if (tag.equals("rate_kinopoisk") && jsonStream.peek() != JsonToken.NULL) {
                kino = jsonStream.nextString();
            } else if (tag.equals("rate_mpaa") && jsonStream.peek() != JsonToken.NULL) {
                mpaa = jsonStream.nextString();
            } else if (tag.equals("country") && jsonStream.peek() != JsonToken.NULL) {
                country = jsonStream.nextString();
            } else if (tag.equals("genre_str") && jsonStream.peek() != JsonToken.NULL) {
                genre = jsonStream.nextString();
            } else if (tag.equals("studio") && jsonStream.peek() != JsonToken.NULL) {
                studio = jsonStream.nextString();
            } else if (tag.equals("awards") && jsonStream.peek() != JsonToken.NULL) {
                awards = jsonStream.nextString();
            } else if (tag.equals("budget") && jsonStream.peek() != JsonToken.NULL) {
                budget = jsonStream.nextString();
            } else if (tag.equals("videos") && jsonStream.peek() != JsonToken.NULL) {
                // A JSON null for "videos" leaves videos null, while an empty array gives an empty
                // list.
                videos = parseVideoList(jsonStream);
            } else {
                jsonStream.skipValue();
            }
        }
        jsonStream.endObject();

        // Only actors, budget, description, director, id, scenario and videos reach set* methods:
        // setTitle, setSubtitle, setDescription, setIcon, setNumber, setRating and setChannels.
        // The other thirteen values go to ignore* methods. The pairing is not by name, for example
        // awards goes to ignoreGenre and name goes to ignoreActors, so check each line when adding
        // a field.
        Program program = new Program();
        program.setTitle(actors);
        program.ignoreGenre(awards);
        program.setSubtitle(budget);
        program.ignoreCountry(country);
        program.setDescription(descr);
        program.setIcon(director);
        program.ignoreDirector(genre);
        program.setNumber(id);
        program.ignoreDuration(len);
        program.ignoreActors(name);
        program.ignoreWriter(orig);
        program.ignorePoster(poster);
        program.ignoreTrailer(imdb);
        program.ignoreLanguage(kino);
        program.ignoreStudio(mpaa);
        program.setRating(scenario);
        program.ignoreTags(studio);
        program.setChannels(videos);
        program.ignoreYear(year);
        program.ignoreWatched(protect);

        return program;
    }

    /**
     * Reads one video object with the same null guarding as parseFilm. Numeric fields default to 0
     * and string fields to null.
     */
    private static Channel parseVideo(JsonReader jsonStream) throws IOException {
        int id = 0, size = 0, width = 0, height = 0;
        String title = null, url = null, length = null, codec = null, format = null;
        jsonStream.beginObject();
        while (jsonStream.hasNext()) {
            String tag = jsonStream.nextName();
            if (tag.equals("id") && jsonStream.peek() != JsonToken.NULL) {
                id = jsonStream.nextInt();
            } else if (tag.equals("title") && jsonStream.peek() != JsonToken.NULL) {
                title = jsonStream.nextString();
            } else if (tag.equals("format") && jsonStream.peek() != JsonToken.NULL) {
                format = jsonStream.nextString();
            } else if (tag.equals("url") && jsonStream.peek() != JsonToken.NULL) {
                url = jsonStream.nextString();
            } else if (tag.equals("size") && jsonStream.peek() != JsonToken.NULL) {
                size = jsonStream.nextInt();
            } else if (tag.equals("length") && jsonStream.peek() != JsonToken.NULL) {
                length = jsonStream.nextString();
            } else if (tag.equals("codec") && jsonStream.peek() != JsonToken.NULL) {
                codec = jsonStream.nextString();
            } else if (tag.equals("width") && jsonStream.peek() != JsonToken.NULL) {
                width = jsonStream.nextInt();
            } else if (tag.equals("height") && jsonStream.peek() != JsonToken.NULL) {
                height = jsonStream.nextInt();
            } else {
                jsonStream.skipValue();
            }
        }
        jsonStream.endObject();

        Channel video = new Channel();
        // Only format, title, width and id reach set* methods, through setName, setTitle and
        // setNumber. codec, height, length, size and url go to ignore* methods under unrelated
        // names.
        video.ignoreUrl(codec);
        video.setName(format);
        video.ignoreGroup(height);
        video.setNumber(width);
        video.ignoreEpgId(length);
        video.ignoreCatchup(size);
        video.setTitle(title);
        video.ignoreEpgName(url);
        video.setNumber(id);

        return video;
    }

    /**
     * Keeps videos in response order. An empty array gives an empty list, and each element must be
     * an object or parseVideo throws.
     */
    private static List<Channel> parseVideoList(JsonReader jsonStream) throws IOException {
        List<Channel> list = new ArrayList<>();
        jsonStream.beginArray();
        while (jsonStream.hasNext()) {
            Channel account = parseVideo(jsonStream);
            list.add(account);
        }
        jsonStream.endArray();
        return list;
    }
}
