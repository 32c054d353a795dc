/*
 * Holds one resource row, including a list of validity windows whose data is the token that
 * applies at a given time. getTokenAt and isValidAt scan the windows in list order and use the
 * first whose start is before and whose end is after the time, so both bounds are exclusive.
 * getToken and toString evaluate against the current time, so their output changes as windows open
 * and close. The resource id is stored as bytes and rendered as Base64 text or lowercase hex.
 * Setters return this for chaining.
 */
package database;

import fi.oblenex.service.common.Util;

import java.util.Date;
import java.util.List;

public class DbResource {
    /**
     * Raw id bytes, decoded from the Base64 text given to setResourceId.
     */
    private byte[] resourceId = null;
    private String alias = null;
    private String description = null;
    private String additionalInfo = null;
    private String address = null;
    private String model = null;
    private String serialNumber = null;
    private String macAddress = null;
    private String version = null;
    private String latitude = null;
    private String longitude = null;
    /**
     * Windows are checked in list order. Null means the resource is never valid and has no token.
     */
    private List<ValidityWindow> validities = null;
    private String keyProvider = null;
    private String reference = null;
    private String tag = null;
    private String owner = null;
    private boolean softToken = false;
    /**
     * These int fields read 0 until their setters are called.
     */
    private int resourceType;
    private int reservationStatus;
    private int accountId;
    private int locationId;
    private String accountName = null;
    private String supportEmail = null;
    private String supportNumber = null;
    private AuthToken metadata = null;

    public List<ValidityWindow> getValidities() { return validities; }

    public boolean isSoftToken() {
        return softToken;
    }

    /**
     * A value without a colon is passed to Util.formatMacAddress. A value that already contains a
     * colon, or null, is stored unchanged.
     */
    public DbResource setMacAddress(String value) {
        if (value != null && value.indexOf(":") == -1) {
            value = Util.formatMacAddress(value);
        }

        macAddress = value;
        return this;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public DbResource setAdditionalInfo(String value) {
        additionalInfo = value;
        return this;
    }

    public DbResource setAddress(String value) {
        address = value;
        return this;
    }

    public DbResource setDescription(String value) {
        description = value;
        return this;
    }

    public String getAddress() {
        return address;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Only the decoded bytes are kept; getResourceIdText and getResourceIdDisplay rebuild text
     * from them.
     */
    public DbResource setResourceId(String value) {
        resourceId = Util.base64Decode(value);
        return this;
    }

    public DbResource setKeyProvider(String value) {
        keyProvider = value;
        return this;
    }

    public byte[] getResourceId() {
        return resourceId;
    }

    /**
     * Null when no id has been set; otherwise the stored bytes encoded back to Base64.
     */
    public String getResourceIdText() {
        if (resourceId == null) {
            return null;
        }
        return Util.toBase64String(resourceId);
    }

    /**
     * Lowercased hex of the id bytes, for display; null when no id has been set.
     */
    public String getResourceIdDisplay() {
        if (resourceId == null) {
            return null;
        }
        return Util.bytesToHex(resourceId).toLowerCase();
    }

    public String getKeyProvider() {
        return keyProvider;
    }

    public String getLatitude() {
        return latitude;
    }

    public DbResource setVersion(String value) {
        version = value;
        return this;
    }

    public String getReference() { return reference; }

    public String getLongitude() {
        return longitude;
    }

    public DbResource setSerialNumber(String value) {
        serialNumber = value;
        return this;
    }

    public String getModel() { return model; }

    public int getReservationStatus() { return reservationStatus; }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("DbResource:\n");
        sb.append("  IsValid: " + isValidAt(new Date())).append("\n");
        sb.append("  ResourceId: " + getResourceIdText() + " [" + getResourceIdDisplay() + "]\n");
        sb.append("  Token: " + Util.bytesToHex(getToken())).append("\n");
        sb.append("  Description: " + description).append("\n");
        sb.append("  KeyProvider: " + keyProvider).append("\n");
        sb.append("  Additional Info: " + additionalInfo).append("\n");
        sb.append("  MacAddress: " + macAddress).append("\n");
        sb.append("  SerialNumber: " + serialNumber).append("\n");
        sb.append("  Address: " + address).append("\n");
        sb.append("  Latitude: " + latitude).append("\n");
        sb.append("  Longitude: " + longitude).append("\n");
        sb.append("  softToken: " + softToken).append("\n");
        sb.append("  resourceType: " + resourceType).append("\n");
        sb.append("  resourceReservationStatus: " + reservationStatus).append("\n");
        sb.append("  resourceReservationOperationMode: " + alias).append("\n");
        sb.append("  account Id: " + accountId).append("\n");
        sb.append("  account name: " + accountName).append("\n");
        sb.append("  support email: " + supportEmail).append("\n");
        sb.append("  support number: " + supportNumber).append("\n");
        sb.append("  location Id: " + locationId);

        // Each window is printed with its index, starting at 0, in list order.
        if (validities != null) {
            int i = 0;
            for (ValidityWindow validity : validities) {
                sb.append("\n  Validity[" + i + "]:\n");
                sb.append("    start time: " + validity.getStart() + "\n");
                sb.append("    end time:   " + validity.getEnd() + "\n");
                sb.append("    token: " + Util.bytesToHex(validity.getData()));
                i++;
            }
        } else {
            sb.append("  Validity: null");
        }
        return sb.toString();
    }

    public String getVersion() {
        return version;
    }

    public String getSupportEmail() {
        return supportEmail;
    }

    public String getSupportNumber() {
        return supportNumber;
    }

    public int getResourceType() { return resourceType; }

    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Same as getTokenAt with the current time; null when no window covers now.
     */
    public byte[] getToken() {
        return getTokenAt(new Date());
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public DbResource setOwner(String value) { owner = value; return this; }
    public DbResource setTag(String value) { tag = value; return this; }
    public String getOwner() { return owner; }
    public String getTag() { return tag; }
    public DbResource setLatitude(String value) {
        latitude = value;
        return this;
    }

    public DbResource setAlias(String value) {
        alias = value;
        return this;
    }

    public DbResource setModel(String value) {
        model = value;
        return this;
    }

    public int getLocationId() { return locationId; }

    public DbResource setSupportEmail(String value) {
        supportEmail = value;
        return this;
    }

    public DbResource setSupportNumber(String value) {
        supportNumber = value;
        return this;
    }

    public String getAlias() {
        return alias;
    }

    public int getAccountId() { return accountId; }

    public String getAccountName() { return accountName; }

    public DbResource setSoftToken(boolean value) {
        softToken = value;
        return this;
    }

    public DbResource setReference(String value) {
        reference = value;
        return this;
    }

    public DbResource setLongitude(String value) {
        longitude = value;
        return this;
    }

    /**
     * Returns the data of the first window that strictly contains time. For example, a window from
     * 10:00 to 11:00 matches 10:30, but not exactly 10:00 or 11:00. If two windows both cover
     * 10:30, the one earlier in the list wins.
     */
    public byte[] getTokenAt(final Date time) {
        if (validities == null) {
            return null;
        }

        for (ValidityWindow validity : validities) {
            if (validity.getStart().before(time) && validity.getEnd().after(time)) {
                return validity.getData();
            }
        }

        return null;
    }

    public DbResource setAccountName(String value) { accountName = value; return this; }

    public DbResource setLocationId(int value) { locationId = value; return this; }

    /**
     * The list is stored as given, not copied, so later changes to it show up in getTokenAt and
     * isValidAt.
     */
    public DbResource setValidities(List<ValidityWindow> value) {
        validities = value;
        return this;
    }

    public AuthToken getMetadata() {
        return metadata;
    }

    public DbResource setMetadata(AuthToken token) {
        metadata = token;
        return this;
    }

    public DbResource setAccountId(int value) { accountId = value; return this; }

    /**
     * Uses the same strict test as getTokenAt, so it is true exactly when getTokenAt would pick a
     * window, even a window whose data is null.
     */
    public boolean isValidAt(final Date time) {
        if (validities == null) {
            return false;
        }

        for (ValidityWindow validity : validities) {
            if (validity.getStart().before(time) && validity.getEnd().after(time)) {
                return true;
            }
        }

        return false;
    }

    public DbResource setReservationStatus(int value) { reservationStatus = value; return this; }

    public DbResource setResourceType(int value) { resourceType = value; return this; }
}
