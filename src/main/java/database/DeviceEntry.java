/*
 * Describes one entry: key name, key value and key data strings plus a label and integer status,
 * version and slot. The fields are filled through chained setters, and DeviceGroup holds lists of
 * these entries.
 */
package database;

public class DeviceEntry {
    private String keyName  = null;
    private String keyValue = null;
    private String keyData  = null;

    /**
     * The int fields default to 0, so an unset status, version or slot reads the same as one
     * explicitly set to 0.
     */
    private int status;
    private String label;
    private int version;
    private int slot;

    public DeviceEntry setStatus(int status) {
        this.status = status;
        return this;
    }

    public DeviceEntry setSlot(int slot) {
        this.slot = slot;
        return this;
    }

    public DeviceEntry setVersion(int version) {
        this.version = version;
        return this;
    }

    /**
     * The key name, value and data strings are set independently and start null, so any of the
     * three may be missing when the others are present.
     */
    public DeviceEntry setKeyValue(String keyValue) {
        this.keyValue = keyValue;
        return this;
    }

    public String getKeyData() {
        return keyData;
    }

    public int getVersion() {
        return version;
    }

    public String getKeyValue() {
        return keyValue;
    }

    public DeviceEntry setLabel(String label) {
        this.label = label;
        return this;
    }

    public DeviceEntry setKeyName(String keyName) {
        this.keyName = keyName;
        return this;
    }

    public DeviceEntry setKeyData(String keyData) {
        this.keyData= keyData;
        return this;
    }

    public String getKeyName() {
        return keyName;
    }

    public int getStatus() {
        return status;
    }

    public String getLabel() {
        return label;
    }

    public int getSlot() {
        return slot;
    }
}
