/*
 * Holds a reference, a summary and a list of string values. Setters return this, and the list is
 * kept as passed, so changes to it after setValues show through getValues.
 */
package database;

import java.util.List;

public class ItemGroup {
    private String reference = null;
    private String summary = null;
    private List<String> values = null;

    public String getReference() { return reference; }
    public ItemGroup setReference(String value) { reference = value; return this; }
    public String getSummary() { return summary; }
    public ItemGroup setSummary(String value) { summary = value; return this; }
    public List<String> getValues() { return values; }
    public ItemGroup setValues(List<String> value) { values = value; return this; }
}
