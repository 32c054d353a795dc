/*
 * Plain holder for six string fields describing an asset. Every field is null until set, and each
 * setter returns this so that calls can be chained.
 */
package database;

public class AssetRecord {
    private String type = null;
    private String label = null;
    private String serial = null;
    private String address = null;
    private String owner = null;
    private String status = null;

    public String getAddress() {
        return address;
    }

    public String getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public String getSerial() {
        return serial;
    }

    public String getOwner() {
        return owner;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Setters store the value as given, without checks, so passing null clears a field.
     */
    public AssetRecord setAddress(String value) {
        address = value;
        return this;
    }

    public AssetRecord setType(String value) {
        type = value;
        return this;
    }

    public AssetRecord setLabel(String value) {
        label = value;
        return this;
    }

    public AssetRecord setSerial(String value) {
        serial = value;
        return this;
    }

    public AssetRecord setOwner(String value) {
        owner = value;
        return this;
    }

    public AssetRecord setStatus(String value) {
        status = value;
        return this;
    }
}
