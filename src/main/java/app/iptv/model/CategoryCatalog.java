/*
 * Adds a Category list to BaseEntry's status and times; the getter returns the stored list itself.
 */
package app.iptv.model;

import java.util.ArrayList;

/**
 * epg_current reply: one entry per requested channel.
 */
public class CategoryCatalog extends BaseEntry {
    /**
     * Stays null until setCategories runs.
     */
    private ArrayList<Category> categories;

    public ArrayList<Category> getCategories() {
        return categories;
    }

    public void setCategories(ArrayList<Category> categories) {
        this.categories = categories;
    }
}
