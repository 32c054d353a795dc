/*
 * Groups a list of DeviceEntry objects with display text (title, subtitle, note, summary and
 * footer) and a position given by index and total. All of these are assigned through chained
 * setters that return the same object.
 */
package database;

import java.util.List;

public class DeviceGroup {
    private String title = null;
    private String subtitle = null;
    private String note = null;
    private String summary = null;
    private String footer = null;

    /**
     * index and total are stored exactly as given; nothing here checks that index lies below total
     * or that total matches the number of entries.
     */
    private int index;
    private int total;
    private List<DeviceEntry> entries = null;

    public DeviceGroup setIndex(int index) {
        this.index = index;
        return this;
    }

    public DeviceGroup setTotal(int total) {
        this.total = total;
        return this;
    }

    public DeviceGroup setTitle(String title) {
        this.title = title;
        return this;
    }

    public DeviceGroup setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    public DeviceGroup setFooter(String footer) {
        this.footer = footer;
        return this;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getFooter() {
        return footer;
    }

    public DeviceGroup setNote(String note) {
        this.note = note;
        return this;
    }

    public DeviceGroup setSummary(String summary) {
        this.summary = summary;
        return this;
    }

    public int getIndex() {
        return index;
    }

    public int getTotal() {
        return total;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The list reference is kept as passed, so later changes the caller makes to that list are
     * also seen through this object.
     */
    public DeviceGroup setEntries(List<DeviceEntry> entries) {
        this.entries = entries;
        return this;
    }

    public String getSummary() {
        return summary;
    }

    public String getNote() {
        return note;
    }
}
