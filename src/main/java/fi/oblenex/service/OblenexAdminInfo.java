/*
 * Exposes an AccountInfo record as read-only admin account details. Each getter returns one field
 * of the wrapped record, sometimes under a different name (for example street address from
 * getStreet and user role from getRole), and toString is delegated as well.
 */
package fi.oblenex.service;

import database.AccountInfo;

public class OblenexAdminInfo {
    private AccountInfo info;

    /**
     * The record is stored without a null check, so a null info makes each getter and toString
     * throw NullPointerException.
     */
    protected OblenexAdminInfo(AccountInfo info) {
        this.info = info;
    }

    public int getAccountId() {
        return this.info.getAccountId();
    }

    public String getAccountName() {
        return this.info.getAccountName();
    }

    public String getCity() {
        return this.info.getCity();
    }

    public String getCountry() {
        return this.info.getCountry();
    }

    public String getStreetAddress() {
        return this.info.getStreet();
    }

    public String getSupportEmail() {
        return this.info.getSupportEmail();
    }

    public String getSupportNumber() {
        return this.info.getSupportNumber();
    }

    public String getUserRole() {
        return this.info.getRole();
    }

    public String getZipCode() {
        return this.info.getZipcode();
    }

    @Override
    public String toString() {
        return this.info.toString();
    }
}
