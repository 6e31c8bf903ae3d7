package app.iptv.model;

/**
 * One vod_list row. rating is the video id, plot the name, genre the original name, writer the
 * description, country the poster path, director the year, poster the length, language and studio
 * the IMDb and Kinopoisk rates, cast the country, producer the genres.
 */
public class ProgramDetail {
    private int rating;
    private String plot;
    private String genre;
    private String writer;
    private String country;
    private String director;
    private String poster;
    private String language;
    private String studio;
    private String cast;
    private String producer;

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public String getPlot() {
        return plot;
    }

    public void setPlot(String plot) {
        this.plot = plot;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getWriter() {
        return writer;
    }

    public void setWriter(String writer) {
        this.writer = writer;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getDirector() {
        return director;
    }

    public void setDirector(String director) {
        this.director = director;
    }

    public String getPoster() {
        return poster;
    }

    public void setPoster(String poster) {
        this.poster = poster;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getStudio() {
        return studio;
    }

    public void setStudio(String studio) {
        this.studio = studio;
    }

    public String getCast() {
        return cast;
    }

    public void setCast(String cast) {
        this.cast = cast;
    }

    public String getProducer() {
        return producer;
    }

    public void setProducer(String producer) {
        this.producer = producer;
    }

    /**
     * The MPAA rate, modification date and protection flag are accepted but not kept.
     */
    public void ignoreTrailer(String trailer) {
    }

    public void ignoreSubtitle(String subtitle) {
    }

    public void ignoreFavorite(Boolean favorite) {
    }
}
