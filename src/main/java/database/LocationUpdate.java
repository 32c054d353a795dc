/*
 * Holds the address and coordinates of one location, together with a count of pending updates.
 * Each setter returns this, so a record can be built in one chained expression.
 */
package database;

public class LocationUpdate {
    private int locationId;
    private String locationName = null;
    private String streetAddress = null;
    private String city = null;
    private String country = null;
    private String zipCode = null;
    /**
     * Coordinates are primitive doubles, so an unset latitude or longitude reads 0.0. That value
     * cannot be told apart from a real coordinate of 0.
     */
    private double latitude;
    private double longitude;
    /**
     * Defaults to 0 until setPendingUpdates is called.
     */
    private int pendingUpdates;

    /**
     * Leaves every field at its default: null for strings and 0 for numbers.
     */
    public LocationUpdate() {
    }

    public LocationUpdate setLocationId(int value) {
        locationId = value;
        return this;
    }

    public String getCountry() {
        return country;
    }

    public LocationUpdate setLocationName(String value) {
        locationName = value;
        return this;
    }

    public int getLocationId() {
        return locationId;
    }

    public String getLocationName() {
        return locationName;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getPendingUpdates() {
        return pendingUpdates;
    }

    public String getStreetAddress() {
        return streetAddress;
    }

    public String getZipCode() {
        return zipCode;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Resource update location: \n");
        sb.append("  Location ID: ").append(locationId).append("\n");
        sb.append("  Location name: ").append(locationName).append("\n");
        sb.append("  Street address: ").append(streetAddress).append("\n");
        sb.append("  City: ").append(city).append("\n");
        sb.append("  Country: ").append(country).append("\n");
        sb.append("  Zip Code: ").append(zipCode).append("\n");
        sb.append("  Latitude: ").append(latitude).append("\n");
        sb.append("  Longitude: ").append(longitude).append("\n");
        sb.append("  Pending updates: ").append(pendingUpdates).append("\n");
        return sb.toString();
    }

    public String getCity() {
        return city;
    }

    public LocationUpdate setCountry(String value) {
        country = value;
        return this;
    }

    /**
     * The latitude getter is named getLatitudeValue while the longitude one is getLongitude; both
     * return the raw stored double.
     */
    public double getLatitudeValue() {
        return latitude;
    }

    public LocationUpdate setStreetAddress(String value) {
        streetAddress = value;
        return this;
    }

    public LocationUpdate setZipCode(String value) {
        zipCode = value;
        return this;
    }

    public LocationUpdate setCity(String value) {
        city = value;
        return this;
    }

    /**
     * Stores the double as given; no range check against valid coordinate bounds is applied.
     */
    public LocationUpdate setLongitude(double value) {
        longitude = value;
        return this;
    }

    public LocationUpdate setLatitude(double value) {
        latitude = value;
        return this;
    }

    public LocationUpdate setPendingUpdates(int value) {
        pendingUpdates = value;
        return this;
    }
}
