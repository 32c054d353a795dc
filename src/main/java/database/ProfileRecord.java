/*
 * Holds contact and address details for one profile, an opaque byte payload and a count. Every
 * setter assigns its field and returns this for chaining.
 */
package database;

public class ProfileRecord {
    /**
     * The array is kept by reference, so changing it after setPayload, or after getPayload returns
     * it, changes what this record holds.
     */
    private byte[] payload = null;
    private String title = null;
    private String street = null;
    private String city = null;
    private String country = null;
    private String zipCode = null;
    private String note = null;
    private String region = null;
    private String phone = null;
    private String email = null;
    private String website = null;
    private String fax = null;
    /**
     * Starts at 0, which is also the int default.
     */
    private int count = 0;

    public ProfileRecord() {}

    public ProfileRecord setPayload(byte[] payload) {
        // The parameter has the same name as the field, so the this. prefix is required. Without
        // it the parameter would be assigned to itself and the field would stay null.
        this.payload = payload;
        return this;
    }

    public ProfileRecord setZipCode(String zipCode) {
        this.zipCode = zipCode;
        return this;
    }

    public ProfileRecord setRegion(String region) {
        this.region = region;
        return this;
    }

    public ProfileRecord setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    public ProfileRecord setFax(String fax) {
        this.fax = fax;
        return this;
    }

    public ProfileRecord setCity(String city) {
        this.city = city;
        return this;
    }

    public ProfileRecord setCountry(String country) {
        this.country = country;
        return this;
    }

    public ProfileRecord setStreet(String street) {
        this.street = street;
        return this;
    }

    public ProfileRecord setEmail(String email) {
        this.email = email;
        return this;
    }

    public ProfileRecord setWebsite(String website) {
        this.website = website;
        return this;
    }

    public ProfileRecord setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * Any int is accepted, including negative values; no check is applied.
     */
    public ProfileRecord setCount(int count) {
        this.count = count;
        return this;
    }

    public ProfileRecord setNote(String note) {
        this.note = note;
        return this;
    }

    public String getNote() {
        return note;
    }

    public String getWebsite() {
        return website;
    }

    public String getTitle() {
        return title;
    }

    public String getZipCode() {
        return zipCode;
    }

    public int getCount() {
        return count;
    }

    public String getRegion() {
        return region;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getPayload() {
        return payload;
    }

    public String getPhone() {
        return phone;
    }

    public String getFax() {
        return fax;
    }

    public String getStreet() {
        return street;
    }

    public String getEmail() {
        return email;
    }
}
