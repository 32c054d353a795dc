package fi.oblenex.service;

import database.UserProfile;

/**
 *
 * Record of end-user's profile data.
 */
public class OblenexUser {
    /**
     * Getters and setters work on this object directly with no copy taken. Changes are therefore
     * visible to every holder of the same UserProfile.
     */
    private UserProfile profile;

    protected OblenexUser(UserProfile profile) {
        this.profile = profile;
    }

    protected UserProfile getProfile() {
        return this.profile;
    }

    /**
     *
     * @return Name of the current user's city
     */
    public String getCity() {
        return profile.getCity();
    }

    /**
     *
     * @return Name of the current user's country
     */
    public String getCountry() {
        return profile.getCountry();
    }

    /**
     *
     * @return Current user's email address
     */
    public String getEmail() {
        return profile.getEmail();
    }

    /**
     *
     * @return Current user's first name, if known
     */
    public String getFirstName() {
        return profile.getFirstName();
    }

    /**
     *
     * @return Current user's last name, if known
     */
    public String getLastName() {
        return profile.getLastName();
    }

    /**
     *
     * @return Current user's mobile phone number, if known
     */
    public String getPhoneNumber() {
        return profile.getPhone();
    }

    /**
     *
     * @return Current user's street address
     */
    public String getStreetAddress() {
        return profile.getStreet();
    }

    /**
     *
     * @return Current user's company's (or provider) support member email address, if known
     */
    public String getSupportEmail() {
        // The support email is read from the profile's region field.
        return profile.getRegion();
    }

    /**
     *
     * @return Current user's company's (or provider) support member mobile telephone number, if known
     */
    public String getSupportNumber() {
        // The support number is read from the profile's suffix field.
        return profile.getSuffix();
    }

    /**
     *
     * @return Role id of the current user
     */
    public String getUserRole() {
        // The role id is read from the profile's mobile field, not the phone field used by
        // getPhoneNumber.
        return profile.getMobile();
    }

    /**
     *
     * @return Role name of the current user, if known
     */
    public String getUserRoleName() {
        // The role name is read from the profile's company field.
        return profile.getCompany();
    }

    /**
     *
     * @return Current user's zip code
     */
    public String getZipCode() {
        return profile.getZipcode();
    }

    /**
     * Update current user's city.
     * @param city Name of the user's city
     */
    public void setCity(String city) {
        // Setters change only the in-memory profile; nothing in this class saves it.
        this.profile.setCity(city);
    }

    /**
     * Update current user's country.
     * @param country Name of the user's country
     */
    public void setCountry(String country) {
        this.profile.setCountry(country);
    }

    /**
     * Update current user's email.
     * @param email The new email address of the user
     */
    public void setEmail(String email) {
        this.profile.setEmail(email);
    }

    /**
     * Update current user's first name.
     * @param firstName New first name for the user
     */
    public void setFirstName(String firstName) {
        this.profile.setFirstName(firstName);
    }

    /**
     * Update current user's last name.
     * @param lastName New last name for the user
     */
    public void setLastName(String lastName) {
        this.profile.setLastName(lastName);
    }

    /**
     * Update current user's phone number.
     * @param number New phone number for the user
     */
    public void setPhoneNumber(String number) {
        this.profile.setPhone(number);
    }

    /**
     * Update current user's street address.
     * @param address New street address for the user
     */
    public void setStreetAddress(String address) {
        this.profile.setStreet(address);
    }

    /**
     * Update current user's zip code.
     * @param zipCode New zip code for the user
     */
    public void setZipCode(String zipCode) {
        this.profile.setZipcode(zipCode);
    }

    @Override
    public String toString() {
        return profile.toString();
    }

    /**
     * Swaps the wrapped profile and returns this for chaining. Later setters write to the new
     * profile only.
     */
    protected OblenexUser setProfile(UserProfile profile){
        this.profile = profile;
        return this;
    }
}
