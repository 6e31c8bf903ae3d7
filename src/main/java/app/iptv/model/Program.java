/*
 * Plain holder for a parsed film: each setter stores its value as given and each getter returns it
 * unchanged, with no checks or copies. Fields carry meanings other than their names, as the class
 * comment maps them. The ignore methods accept further film fields and discard them, so nothing
 * outside the seven fields is kept.
 */
package app.iptv.model;

import java.util.List;

/**
 * Film details: number is the film id, icon the director, title the actors, rating the
 * scenario, subtitle the budget, channels the playable files.
 */
public class Program {
    private int number;
    private String description;
    private String icon;
    private String title;
    private String rating;
    private String subtitle;
    /**
     * Null until setChannels runs; getChannels returns the stored list itself, so changes made
     * through it show in the film.
     */
    private List<Channel> channels;

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public List<Channel> getChannels() {
        return channels;
    }

    public void setChannels(List<Channel> channels) {
        this.channels = channels;
    }

    /**
     * The remaining film fields are accepted but not kept.
     */
    public void ignoreGenre(String genre) {
    }

    public void ignoreCountry(String country) {
    }

    public void ignoreDirector(String director) {
    }

    public void ignoreDuration(int duration) {
    }

    public void ignoreActors(String actors) {
    }

    public void ignoreWriter(String writer) {
    }

    public void ignorePoster(String poster) {
    }

    public void ignoreTrailer(String trailer) {
    }

    public void ignoreLanguage(String language) {
    }

    public void ignoreStudio(String studio) {
    }

    public void ignoreTags(String tags) {
    }

    /**
     * The year arrives as an int and is dropped; no film field keeps it.
     */
    public void ignoreYear(int year) {
    }

    /**
     * Takes a boxed Boolean, so a missing or null watched value can be passed and is dropped like
     * the rest.
     */
    public void ignoreWatched(Boolean watched) {
    }
}
