package database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import fi.oblenex.service.common.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Read helpers over the local SQLite store. Each method catches every exception, logs it and
 * returns a fallback (null or false) instead of throwing.
 */
abstract class LocalDatabaseHandler extends SQLiteOpenHelper {

    // Returns only resources of type 1 that have a pending server update value.
    public List<DbResource> getUserResources() {

        try {

            List<DbResource> dbResources = new ArrayList<>();

            SQLiteDatabase db = this.getReadableDatabase();
            // Cursor reads below are by position, so the order of this projection is the contract.
            // Index 15 is the pending server update column and index 21 the location id. Inserting
            // or reordering a name here shifts every getString/getInt index that follows.
            Cursor cursor = db.query("TABLE_USER_RESOURCES", new String[]{"KEY_USER_RESOURCE_ID", "KEY_USER_RESOURCE_MAC_ADDRESS", "KEY_USER_RESOURCE_DESCRIPTION", "KEY_USER_RESOURCE_REAL_ADDRESS", "KEY_USER_RESOURCE_LATITUDE", "KEY_USER_RESOURCE_LONGITUDE", "KEY_USER_RESOURCE_SERIAL_NUMBER", "KEY_USER_RESOURCE_ADDITIONAL_INFO", "KEY_USER_RESOURCE_SOFT_TOKEN", "KEY_USER_RESOURCE_LOCATION_NAME", "KEY_USER_RESOURCE_FLOOR_INFORMATION", "KEY_USER_RESOURCE_DOOR_ID", "KEY_USER_RESOURCE_TYPE", "KEY_USER_RESOURCE_RESERVATION_STATUS", "KEY_USER_RESOURCE_RESERVATION_RELEASING_TIME", "KEY_USER_RESOURCE_RESERVATION_PENDING_SERVER_UPDATE", "KEY_RESOURCE_RESERVATION_OPERATION_MODE", "KEY_USER_RESOURCE_ACCOUNT_ID", "KEY_USER_RESOURCE_ACCOUNT_NAME", "KEY_USER_RESOURCE_SUPPORT_EMAIL", "KEY_USER_RESOURCE_SUPPORT_NUMBER", "KEY_USER_RESOURCE_LOCATION_ID"}, "KEY_USER_RESOURCE_TYPE=?", new String[]{String.valueOf(1)}, null, null, null, null);

            String resourceId;
            String resourceBtAddress;
            String resourceDescription;
            String resourceLatitude;
            String resourceLongitude;
            String resourceLocationName;
            String resourceSerialNumber;
            String resourceAdditionalInfo;
            String resourceAddress;
            String resourceFloorInformation;
            String resourceDoorId;
            String resourcePendingServerUpdate;
            String resourceReleasingTime;
            String resourceOperationMode;
            String resourceAccountName;
            String resourceAccountSupportEmail;
            String resourceAccountSupportNumber;

            int resourceAccountId;
            int resourceType;
            int reservationStatus;
            int resourceAccountLocationId;

            boolean softToken;

            if (cursor.moveToFirst()) {

                do {

                    resourceId = cursor.getString(0);
                    resourceBtAddress = cursor.getString(1);
                    resourceDescription = cursor.getString(2);
                    resourceAddress = cursor.getString(3);
                    resourceLatitude = cursor.getString(4);
                    resourceLongitude = cursor.getString(5);
                    resourceSerialNumber = cursor.getString(6);
                    resourceAdditionalInfo = cursor.getString(7);
                    // Any nonzero value counts as a soft token. A NULL column reads as 0 through
                    // getInt, so it becomes false.
                    softToken = cursor.getInt(8) != 0;
                    resourceLocationName = cursor.getString(9);
                    resourceFloorInformation = cursor.getString(10);
                    resourceDoorId = cursor.getString(11);
                    resourceType = cursor.getInt(12);
                    reservationStatus = cursor.getInt(13);
                    resourceReleasingTime = cursor.getString(14);
                    resourcePendingServerUpdate = cursor.getString(15);
                    resourceOperationMode = cursor.getString(16);
                    // A NULL account id or location id also reads as 0, which cannot be told apart
                    // from a stored 0.
                    resourceAccountId = cursor.getInt(17);
                    resourceAccountName = cursor.getString(18);
                    resourceAccountSupportEmail = cursor.getString(19);
                    resourceAccountSupportNumber = cursor.getString(20);
                    resourceAccountLocationId = cursor.getInt(21);

                    // Rows with no pending server update value are dropped. A resource whose
                    // update has been cleared disappears from this list even though it is still
                    // stored.
                    if (resourcePendingServerUpdate != null) {

                        DbResource dbResource = new DbResource();

                        dbResource.setMacAddress(resourceBtAddress);
                        dbResource.setResourceId(resourceId);
                        dbResource.setDescription(resourceDescription);
                        dbResource.setAddress(resourceAddress);
                        // Location name, floor information and door id go into reference, tag and
                        // owner respectively.
                        dbResource.setReference(resourceLocationName);
                        dbResource.setTag(resourceFloorInformation);
                        dbResource.setOwner(resourceDoorId);
                        dbResource.setLatitude(resourceLatitude);
                        dbResource.setLongitude(resourceLongitude);
                        dbResource.setSerialNumber(resourceSerialNumber);
                        dbResource.setAdditionalInfo(resourceAdditionalInfo);
                        // Both token lookups run once per kept row while this cursor is still
                        // open, so each kept resource costs further queries.
                        dbResource.setValidities(loadResourceTokens(resourceId));
                        dbResource.setMetadata(Util.createResourceMetadata(resourceId, getUserResourceTokens(resourceId)));
                        dbResource.setSoftToken(softToken);
                        dbResource.setResourceType(resourceType);
                        dbResource.setReservationStatus(reservationStatus);
                        // The releasing time goes into the model field, the pending update value
                        // into version and the operation mode into alias. Readers of DbResource
                        // must look there, not in fields named like the columns.
                        dbResource.setModel(resourceReleasingTime);
                        dbResource.setVersion(resourcePendingServerUpdate);
                        dbResource.setAlias(resourceOperationMode);
                        dbResource.setAccountId(resourceAccountId);
                        dbResource.setAccountName(resourceAccountName);
                        dbResource.setSupportEmail(resourceAccountSupportEmail);
                        dbResource.setSupportNumber(resourceAccountSupportNumber);
                        dbResource.setLocationId(resourceAccountLocationId);

                        dbResources.add(dbResource);
                    }

                } while (cursor.moveToNext());
            }

            cursor.close();

            // When no row matches, the result is an empty list, not null.
            return dbResources;
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
            // Null signals failure, as opposed to the empty list for no matches, so callers must
            // handle both.
            return null;
        }
    }

    /**
     * Scans every row and keeps the value from the last row whose login state is non-null.
     * Boolean.parseBoolean yields true only for "true" in any letter case, so any other text reads
     * as logged out. No rows, or a failure, also give false.
     */
    public boolean getLoginState() {

        try {

            boolean loginState = false;

            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query("TABLE_OBLENEX_USER_DATA", new String[]{"KEY_LOGIN_STATE"}, null, null, null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getString(0) != null) {
                        loginState = Boolean.parseBoolean(cursor.getString(0));
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();

            return loginState;
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Returns an empty profile when there is no row, and null only on failure.
     */
    public UserProfile getUserPersonalData() {

        try {

            UserProfile userProfile = new UserProfile();

            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query("TABLE_USER_PERSONAL_DATA", new String[]{
                    "KEY_USER_PERSONAL_DATA_FIRST_NAME",
                    "KEY_USER_PERSONAL_DATA_LAST_NAME",
                    "KEY_USER_PERSONAL_DATA_EMAIL_ADDRESS",
                    "KEY_USER_PERSONAL_DATA_STREET_ADDRESS",
                    "KEY_USER_PERSONAL_DATA_CITY_NAME",
                    "KEY_USER_PERSONAL_DATA_ZIP_CODE",
                    "KEY_USER_PERSONAL_DATA_COUNTRY_NAME",
                    "KEY_USER_PERSONAL_DATA_PHONE_NUMBER",
                    "KEY_USER_PERSONAL_DATA_ROLE",
                    "KEY_USER_PERSONAL_DATA_ROLE_NAME",
                    "KEY_USER_PERSONAL_DATA_SUPPORT_EMAIL",
                    "KEY_USER_PERSONAL_DATA_SUPPORT_NUMBER"}, null, null, null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    // A row with a null first name is skipped entirely, even if its other columns
                    // hold values. When several rows qualify, the last one overwrites the earlier
                    // ones.
                    if (cursor.getString(0) != null) {

                        userProfile.setFirstName(cursor.getString(0));
                        userProfile.setLastName(cursor.getString(1));
                        userProfile.setEmail(cursor.getString(2));
                        userProfile.setStreet(cursor.getString(3));
                        userProfile.setCity(cursor.getString(4));
                        userProfile.setZipcode(cursor.getString(5));
                        userProfile.setCountry(cursor.getString(6));
                        userProfile.setPhone(cursor.getString(7));
                        // Role, role name, support email and support number are stored in the
                        // mobile, company, region and suffix fields of the profile.
                        userProfile.setMobile(cursor.getString(8));
                        userProfile.setCompany(cursor.getString(9));
                        userProfile.setRegion(cursor.getString(10));
                        userProfile.setSuffix(cursor.getString(11));
                    }

                } while (cursor.moveToNext());
            }

            cursor.close();

            return userProfile;
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Selects the same type 1 rows as getUserResources but without the pending update filter. The
     * pending value is never copied here, so version is not set.
     */
    public List<DbResource> getTypedUserResources() {

        try {

            List<DbResource> dbResources = new ArrayList<>();

            SQLiteDatabase db = this.getReadableDatabase();
            // Same projection as in getUserResources. The list and the index reads below must be
            // kept in step.
            Cursor cursor = db.query("TABLE_USER_RESOURCES", new String[]{"KEY_USER_RESOURCE_ID", "KEY_USER_RESOURCE_MAC_ADDRESS", "KEY_USER_RESOURCE_DESCRIPTION", "KEY_USER_RESOURCE_REAL_ADDRESS", "KEY_USER_RESOURCE_LATITUDE", "KEY_USER_RESOURCE_LONGITUDE", "KEY_USER_RESOURCE_SERIAL_NUMBER", "KEY_USER_RESOURCE_ADDITIONAL_INFO", "KEY_USER_RESOURCE_SOFT_TOKEN", "KEY_USER_RESOURCE_LOCATION_NAME", "KEY_USER_RESOURCE_FLOOR_INFORMATION", "KEY_USER_RESOURCE_DOOR_ID", "KEY_USER_RESOURCE_TYPE", "KEY_USER_RESOURCE_RESERVATION_STATUS", "KEY_USER_RESOURCE_RESERVATION_RELEASING_TIME", "KEY_USER_RESOURCE_RESERVATION_PENDING_SERVER_UPDATE", "KEY_RESOURCE_RESERVATION_OPERATION_MODE", "KEY_USER_RESOURCE_ACCOUNT_ID", "KEY_USER_RESOURCE_ACCOUNT_NAME", "KEY_USER_RESOURCE_SUPPORT_EMAIL", "KEY_USER_RESOURCE_SUPPORT_NUMBER", "KEY_USER_RESOURCE_LOCATION_ID"}, "KEY_USER_RESOURCE_TYPE=?", new String[]{String.valueOf(1)}, null, null, null, null);

            String resourceId;
            String resourceBtAddress;
            String resourceDescription;
            String resourceLatitude;
            String resourceLongitude;
            String resourceLocationName;
            String resourceSerialNumber;
            String resourceAdditionalInfo;
            String resourceAddress;
            String resourceFloorInformation;
            String resourceDoorId;
            String resourceReleasingTime;
            String resourceOperationMode;
            String resourceAccountName;
            String resourceAccountSupportEmail;
            String resourceAccountSupportNumber;

            int resourceAccountId;
            int resourceType;
            int reservationStatus;
            int resourceAccountLocationId;

            boolean softToken;

            if (cursor.moveToFirst()) {

                do {
                    resourceId = cursor.getString(0);
                    resourceBtAddress = cursor.getString(1);
                    resourceDescription = cursor.getString(2);
                    resourceAddress = cursor.getString(3);
                    resourceLatitude = cursor.getString(4);
                    resourceLongitude = cursor.getString(5);
                    resourceSerialNumber = cursor.getString(6);
                    resourceAdditionalInfo = cursor.getString(7);
                    softToken = cursor.getInt(8) != 0;
                    resourceLocationName = cursor.getString(9);
                    resourceFloorInformation = cursor.getString(10);
                    resourceDoorId = cursor.getString(11);
                    resourceType = cursor.getInt(12);
                    reservationStatus = cursor.getInt(13);
                    resourceReleasingTime = cursor.getString(14);
                    cursor.getString(15);
                    resourceOperationMode = cursor.getString(16);
                    resourceAccountId = cursor.getInt(17);
                    resourceAccountName = cursor.getString(18);
                    resourceAccountSupportEmail = cursor.getString(19);
                    resourceAccountSupportNumber = cursor.getString(20);
                    resourceAccountLocationId = cursor.getInt(21);

                    // Rows with a NULL resource id are skipped. The id is also the key passed to
                    // both token lookups.
                    if (resourceId != null) {

                        DbResource dbResource = new DbResource();

                        dbResource.setMacAddress(resourceBtAddress);
                        dbResource.setResourceId(resourceId);
                        dbResource.setDescription(resourceDescription);
                        dbResource.setAddress(resourceAddress);
                        dbResource.setReference(resourceLocationName);
                        dbResource.setTag(resourceFloorInformation);
                        dbResource.setOwner(resourceDoorId);
                        dbResource.setLatitude(resourceLatitude);
                        dbResource.setLongitude(resourceLongitude);
                        dbResource.setSerialNumber(resourceSerialNumber);
                        dbResource.setAdditionalInfo(resourceAdditionalInfo);
                        dbResource.setValidities(loadResourceTokens(resourceId));
                        dbResource.setMetadata(Util.createResourceMetadata(resourceId, getUserResourceTokens(resourceId)));
                        dbResource.setSoftToken(softToken);
                        dbResource.setResourceType(resourceType);
                        dbResource.setReservationStatus(reservationStatus);
                        dbResource.setModel(resourceReleasingTime);
                        dbResource.setAlias(resourceOperationMode);
                        dbResource.setAccountId(resourceAccountId);
                        dbResource.setAccountName(resourceAccountName);
                        dbResource.setSupportEmail(resourceAccountSupportEmail);
                        dbResource.setSupportNumber(resourceAccountSupportNumber);
                        dbResource.setLocationId(resourceAccountLocationId);

                        dbResources.add(dbResource);
                    }

                } while (cursor.moveToNext());
            }

            cursor.close();

            return dbResources;
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
            return null;
        }
    }

    /**
     * No selection is applied, so resources of every type are returned, not only type 1.
     */
    public List<DbResource> getAllUserResources() {

        try {

            List<DbResource> dbResources = new ArrayList<>();

            SQLiteDatabase db = this.getReadableDatabase();

            // Same projection and index order as the other resource queries; any change must be
            // made in all three.
            Cursor cursor = db.query("TABLE_USER_RESOURCES", new String[]{"KEY_USER_RESOURCE_ID", "KEY_USER_RESOURCE_MAC_ADDRESS", "KEY_USER_RESOURCE_DESCRIPTION", "KEY_USER_RESOURCE_REAL_ADDRESS", "KEY_USER_RESOURCE_LATITUDE", "KEY_USER_RESOURCE_LONGITUDE", "KEY_USER_RESOURCE_SERIAL_NUMBER", "KEY_USER_RESOURCE_ADDITIONAL_INFO", "KEY_USER_RESOURCE_SOFT_TOKEN", "KEY_USER_RESOURCE_LOCATION_NAME", "KEY_USER_RESOURCE_FLOOR_INFORMATION", "KEY_USER_RESOURCE_DOOR_ID", "KEY_USER_RESOURCE_TYPE", "KEY_USER_RESOURCE_RESERVATION_STATUS", "KEY_USER_RESOURCE_RESERVATION_RELEASING_TIME", "KEY_USER_RESOURCE_RESERVATION_PENDING_SERVER_UPDATE", "KEY_RESOURCE_RESERVATION_OPERATION_MODE", "KEY_USER_RESOURCE_ACCOUNT_ID", "KEY_USER_RESOURCE_ACCOUNT_NAME", "KEY_USER_RESOURCE_SUPPORT_EMAIL", "KEY_USER_RESOURCE_SUPPORT_NUMBER", "KEY_USER_RESOURCE_LOCATION_ID"}, null, null, null, null, null, null);

            String resourceId;
            String resourceBtAddress;
            String resourceDescription;
            String resourceLatitude;
            String resourceLongitude;
            String resourceLocationName;
            String resourceSerialNumber;
            String resourceAdditionalInfo;
            String resourceAddress;
            String resourceFloorInformation;
            String resourceDoorId;
            String resourceReleasingTime;
            String resourceOperationMode;
            String resourceAccountName;
            String resourceAccountSupportEmail;
            String resourceAccountSupportNumber;

            int resourceAccountId;
            int resourceType;
            int reservationStatus;
            int resourceAccountLocationId;

            boolean softToken;

            if (cursor.moveToFirst()) {

                do {
                    resourceId = cursor.getString(0);
                    resourceBtAddress = cursor.getString(1);
                    resourceDescription = cursor.getString(2);
                    resourceAddress = cursor.getString(3);
                    resourceLatitude = cursor.getString(4);
                    resourceLongitude = cursor.getString(5);
                    resourceSerialNumber = cursor.getString(6);
                    resourceAdditionalInfo = cursor.getString(7);
                    softToken = cursor.getInt(8) != 0;
                    resourceLocationName = cursor.getString(9);
                    resourceFloorInformation = cursor.getString(10);
                    resourceDoorId = cursor.getString(11);
                    resourceType = cursor.getInt(12);
                    reservationStatus = cursor.getInt(13);
                    resourceReleasingTime = cursor.getString(14);
                    cursor.getString(15);
                    resourceOperationMode = cursor.getString(16);
                    resourceAccountId = cursor.getInt(17);
                    resourceAccountName = cursor.getString(18);
                    resourceAccountSupportEmail = cursor.getString(19);
                    resourceAccountSupportNumber = cursor.getString(20);
                    resourceAccountLocationId = cursor.getInt(21);

                    if (resourceId != null) {

                        DbResource dbResource = new DbResource();

                        dbResource.setMacAddress(resourceBtAddress);
                        dbResource.setResourceId(resourceId);
                        dbResource.setDescription(resourceDescription);
                        dbResource.setAddress(resourceAddress);
                        dbResource.setReference(resourceLocationName);
                        dbResource.setTag(resourceFloorInformation);
                        dbResource.setOwner(resourceDoorId);
                        dbResource.setLatitude(resourceLatitude);
                        dbResource.setLongitude(resourceLongitude);
                        dbResource.setSerialNumber(resourceSerialNumber);
                        dbResource.setAdditionalInfo(resourceAdditionalInfo);
                        dbResource.setValidities(loadResourceTokens(resourceId));
                        dbResource.setMetadata(Util.createResourceMetadata(resourceId, getUserResourceTokens(resourceId)));
                        dbResource.setSoftToken(softToken);
                        dbResource.setResourceType(resourceType);
                        dbResource.setReservationStatus(reservationStatus);
                        dbResource.setModel(resourceReleasingTime);
                        dbResource.setAlias(resourceOperationMode);
                        dbResource.setAccountId(resourceAccountId);
                        dbResource.setAccountName(resourceAccountName);
                        dbResource.setSupportEmail(resourceAccountSupportEmail);
                        dbResource.setSupportNumber(resourceAccountSupportNumber);
                        dbResource.setLocationId(resourceAccountLocationId);

                        dbResources.add(dbResource);
                    }

                } while (cursor.moveToNext());
            }

            cursor.close();

            return dbResources;
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
            return null;
        }
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // SQLite leaves foreign key enforcement off on each new connection. onConfigure runs for
        // every connection before onCreate, onUpgrade or onOpen, so the constraints apply from
        // schema setup onward.
        db.setForeignKeyConstraintsEnabled(true);
    }
}
