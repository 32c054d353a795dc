/*
 * Exposes a ProfileRecord as an installation request by mapping each installation term onto one
 * record field. The pairings are not by name: the door id comes from getZipCode, the request id
 * from getCount and the serial number from getTitle. Getters read straight through with no
 * caching, so they always reflect the current record.
 */
package fi.oblenex.service;

import database.ProfileRecord;

/**
 * Represents a request for installing a resource.
 *
 */
public class OblenexInstallationRequest {

    private ProfileRecord installationRequest;

    /**
     * No null check; a null record makes every getter throw NullPointerException.
     */
    protected OblenexInstallationRequest(ProfileRecord profileRecord) {
        this.installationRequest = profileRecord;
    }

    public String getDoorDescription() {
        return this.installationRequest.getNote();
    }

    public String getDoorId() {
        return this.installationRequest.getZipCode();
    }

    public int getInstallationRequestId() {
        return this.installationRequest.getCount();
    }

    public String getInstallationRequestMessage() {
        return this.installationRequest.getRegion();
    }

    public String getResourceAdditionalInfo() {
        return this.installationRequest.getCity();
    }

    public String getResourceFirmwareInfo() {
        return this.installationRequest.getCountry();
    }

    /**
     * No copy is made here; the array is whatever getPayload returns.
     */
    public byte[] getResourceId() {
        return this.installationRequest.getPayload();
    }

    public String getResourceInstallationStatus() {
        return this.installationRequest.getPhone();
    }

    public String getResourceInstallerAccountName() {
        return this.installationRequest.getFax();
    }

    public String getResourceMacAddress() {
        return this.installationRequest.getStreet();
    }

    public String getResourceManufacturer() {
        return this.installationRequest.getEmail();
    }

    public String getResourceModelInfo() {
        return this.installationRequest.getWebsite();
    }

    public String getResourceSerialNumber() {
        return this.installationRequest.getTitle();
    }
}
