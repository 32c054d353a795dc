/*
 * Holds a code, a title, a detail text and a list of items. Setters return this for chaining, and
 * every field is null until set.
 */
package database;

import java.util.List;

public class ResourceSummary {
    private String code = null;
    private String title = null;
    private String detail = null;
    private List<String> items = null;

    public String getCode() { return code; }
    public ResourceSummary setCode(String value) { code = value; return this; }
    public String getTitle() { return title; }
    public ResourceSummary setTitle(String value) { title = value; return this; }
    public String getDetail() { return detail; }
    public ResourceSummary setDetail(String value) { detail = value; return this; }
    public List<String> getItems() { return items; }
    /**
     * The list is kept as passed, without copying, so later changes to it show through getItems.
     */
    public ResourceSummary setItems(List<String> value) { items = value; return this; }
}
