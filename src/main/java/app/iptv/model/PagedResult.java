package app.iptv.model;

import java.util.List;

/**
 * vod_list / vod_favlist reply: one page of rows, its 1-based number and the total row count.
 */
public class PagedResult extends BaseEntry {
    private int pageNumber;
    private int total;
    private List<ProgramDetail> items;

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<ProgramDetail> getItems() {
        return items;
    }

    public void setItems(List<ProgramDetail> items) {
        this.items = items;
    }

    /**
     * The page size and list type are accepted but not kept.
     */
    public void ignoreLimit(int limit) {
    }

    public void ignoreFilter(String filter) {
    }
}
