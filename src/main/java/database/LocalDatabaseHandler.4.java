package database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import fi.oblenex.service.common.Util;

import java.util.ArrayList;
import java.util.List;

// Reads resource types, update request locations, update requests, new resource configurations
// and user resource data from the local SQLite database.
abstract class LocalDatabaseHandler extends SQLiteOpenHelper {

    //Enables foreign keys
    @Override
    public void onOpen(SQLiteDatabase db) {
        // SQLite turns foreign key enforcement off for each new connection, so it has to be
        // switched on in onOpen, which runs on every open, not only in onCreate.
        db.execSQL("PRAGMA foreign_keys = 1;");
    }

    public List<AppSettings> getResourceTypes() {
        List<AppSettings> types;
        try
        {
            types = new ArrayList<>();

            SQLiteDatabase database = this.getReadableDatabase();

            Cursor cursor = database.query("TABLE_RESOURCE_TYPE", new String[] {"KEY_RESOURCE_TYPE_PRIMARY_ID", "KEY_RESOURCE_TYPE_MANUFACTURER_NAME",
                    "KEY_RESOURCE_TYPE_MODEL_NAME", "KEY_RESOURCE_TYPE_DESCRIPTION", "KEY_RESOURCE_TYPE_HAS_NFC", "KEY_RESOURCE_TYPE_HAS_BLE",
                    "KEY_RESOURCE_TYPE_HAS_SOFT_TOKEN", "KEY_RESOURCE_TYPE_HAS_SEQUENCE", "KEY_RESOURCE_TYPE_HAS_PIN_ENABLED",
                    "KEY_RESOURCE_TYPE_HAS_ANY_USER_MODE", "KEY_RESOURCE_TYPE_FRIENDLY_NAME", "KEY_RESOURCE_TYPE_IS_WIFI_ENABLED", "KEY_RESOURCE_TYPE_IMAGE_URL", "KEY_RESOURCE_TYPE_IS_BATTERY_POWERED"}, null,
                    null, null, null, null, null);

            // The projection order fixes the column indexes below; index 0, the primary id, is
            // fetched but never read. Adding or reordering columns means shifting every index that
            // follows.
            if (cursor.moveToFirst()) {
                do {
                    String manufacturerName = cursor.getString(1);
                    String modelName = cursor.getString(2);
                    String description = cursor.getString(3);
                    // Any nonzero integer counts as true.
                    boolean hasNfc = cursor.getInt(4) != 0;
                    boolean hasBle = cursor.getInt(5) != 0;
                    boolean hasSoftToken = cursor.getInt(6) != 0;
                    boolean hasSequence = cursor.getInt(7) != 0;
                    boolean hasPinEnabled = cursor.getInt(8) != 0;
                    boolean hasAnyUserMode = cursor.getInt(9) != 0;
                    String friendlyName = cursor.getString(10);
                    boolean isWifiEnabled = cursor.getInt(11) != 0;
                    String imageUrl = cursor.getString(12);
                    boolean isBatteryPowered = cursor.getInt(13) != 0;

                    // Rows without a manufacturer name are skipped and never reach the returned
                    // list.
                    if (manufacturerName != null){
                        AppSettings ty = new AppSettings();
                        ty.setManufacturerName(manufacturerName);
                        ty.setModelName(modelName);
                        ty.setDescription(description);
                        ty.setHasNfc(hasNfc);
                        ty.setHasBle(hasBle);
                        ty.setHasSoftToken(hasSoftToken);
                        ty.setHasSequence(hasSequence);
                        ty.setHasPinEnabled(hasPinEnabled);
                        ty.setHasAnyUserMode(hasAnyUserMode);
                        ty.setFriendlyName(friendlyName);
                        ty.setWifiEnabled(isWifiEnabled);
                        ty.setImageUrl(imageUrl);
                        ty.setBatteryPowered(isBatteryPowered);
                        types.add(ty);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            return types;
        }
        catch (Exception e){
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
            return null;
        }
    }

    public List<LocationUpdate> getUpdateRequestLocations() {
        List<LocationUpdate> locations;
        try
        {
            locations = new ArrayList<>();

            SQLiteDatabase database = this.getReadableDatabase();

            Cursor cursor = database.query("TABLE_UPDATE_REQ_LOCATION", new String[] {"KEY_UPDATE_REQ_LOCATION_PRIMARY_ID", "KEY_UPDATE_REQ_LOCATION_ID",
                    "KEY_UPDATE_REQ_LOCATION_NAME", "KEY_UPDATE_REQ_LOCATION_ADDRESS", "KEY_UPDATE_REQ_LOCATION_CITY", "KEY_UPDATE_REQ_LOCATION_COUNTRY", "KEY_UPDATE_REQ_LOCATION_LATITUDE", "KEY_UPDATE_REQ_LOCATION_LONGITUDE",
                    "KEY_UPDATE_REQ_LOCATION_ZIP_CODE", "KEY_UPDATE_REQ_LOCATION_PENDING_UPDATES"}, null,
                    null, null, null, null, null);


            if (cursor.moveToFirst()) {
                do {
                    String locationId = cursor.getString(1);
                    String locationName = cursor.getString(2);
                    String streetAddress = cursor.getString(3);
                    String city = cursor.getString(4);
                    String country = cursor.getString(5);
                    String latitude = cursor.getString(6);
                    String longitude = cursor.getString(7);
                    String zipCode = cursor.getString(8);
                    String pendingUpdates = cursor.getString(9);

                    if (locationId != null){
                        LocationUpdate updReqLoc = new LocationUpdate();
                        // The id, coordinates and pending count are stored as text and parsed
                        // here. One NULL or unparsable value in any kept row throws, and the whole
                        // call returns null.
                        updReqLoc.setLocationId(Integer.parseInt(locationId));
                        updReqLoc.setName(locationName);
                        updReqLoc.setAddress(streetAddress);
                        updReqLoc.setCity(city);
                        updReqLoc.setCountry(country);
                        updReqLoc.setLatitude(Double.parseDouble(latitude));
                        updReqLoc.setLongitude(Double.parseDouble(longitude));
                        updReqLoc.setZipCode(zipCode);
                        updReqLoc.setPendingUpdates(Integer.parseInt(pendingUpdates));
                        locations.add(updReqLoc);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            return locations;
        }
        catch (Exception e){
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
            return null;
        }
    }

    public List<StoredSecret> getUpdateRequests() {
        List<StoredSecret> updateRequests;
        try
        {
            updateRequests = new ArrayList<>();

            SQLiteDatabase database = this.getReadableDatabase();

            Cursor cursor = database.query("TABLE_UPDATE_REQ_DETAILS", new String[] {"KEY_UPDATE_REQ_RESOURCE_ID", "KEY_UPDATE_REQ_ID",
                            "KEY_UPDATE_REQ_RESOURCE_SERIAL_NUMBER", "KEY_UPDATE_REQ_MAC_ADDRESS", "KEY_UPDATE_REQ_DOOR_ID", "KEY_UPDATE_REQ_DOOR_DESCRIPTION", "KEY_UPDATE_REQ_RESOURCE_ADDITIONAL_INFO",
                            "KEY_UPDATE_REQ_RESOURCE_FIRMWARE_INFO", "KEY_UPDATE_REQ_MESSAGE", "KEY_UPDATE_REQ_STATUS", "KEY_UPDATE_REQ_MANUFACTURER", "KEY_UPDATE_REQ_MODEL_INFO",
                            "KEY_UPDATE_REQ_RESOURCE_NAME", "KEY_UPDATE_LOCATION_ID" }, null,
                    null, null, null, null, null);


            if (cursor.moveToFirst()) {
                do {
                    // Unlike the other tables, index 0 here is the resource id and not a primary
                    // id.
                    String resourceID = cursor.getString(0);
                    long requestID = cursor.getLong(1);
                    String serialNumber = cursor.getString(2);
                    String macAddress = cursor.getString(3);
                    String doorID = cursor.getString(4);
                    String doorDescription = cursor.getString(5);
                    String additionalInfo = cursor.getString(6);
                    String firmwareInfo = cursor.getString(7);
                    String message = cursor.getString(8);
                    String status = cursor.getString(9);
                    String manufacturer = cursor.getString(10);
                    String modelInfo = cursor.getString(11);
                    String resourceName = cursor.getString(12);
                    String locationID = cursor.getString(13);

                    Util.log("LocalDatabaseHandler", "RESINV READING FROM DB entry");
                    Util.log("LocalDatabaseHandler", "RESINV: " + resourceName);
                    // The location id is parsed even when null or non-numeric, which throws and
                    // returns null for the whole list.
                    if (resourceID != null){
                        StoredSecret updReq = new StoredSecret();
                        updReq.setResourceId(Util.parseId(resourceID));
                        updReq.setRequestId(requestID);
                        updReq.setLocationId(Integer.parseInt(locationID));
                        updReq.setSerialNumber(serialNumber);
                        updReq.setMacAddress(macAddress);
                        updReq.setDoorId(doorID);
                        updReq.setResourceName(resourceName);
                        updReq.setDoorDescription(doorDescription);
                        updReq.setAdditionalInfo(additionalInfo);
                        updReq.setFirmwareInfo(firmwareInfo);
                        updReq.setMessage(message);
                        updReq.setStatus(status);
                        updReq.setManufacturer(manufacturer);
                        updReq.setModelInfo(modelInfo);
                        // This runs a further lookup for each request row while the cursor is
                        // still open.
                        updReq.setUpdateChanges(getResourceUpdateChanges(resourceID));
                        updateRequests.add(updReq);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            return updateRequests;
        }
        catch (Exception e){
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Returns the configuration stored for one resource. With no matching row the result is a
     * fresh ResourceConfig that was never marked available. Null means the read failed.
     */
    public ResourceConfig getNewResourceConfiguration(String resourceID) {
        ResourceConfig resConfig;
        try
        {
            resConfig = new ResourceConfig();
            SQLiteDatabase database = this.getReadableDatabase();

            Cursor cursor = database.query("TABLE_NEW_RESOURCE_CONFIGURATION_DATA", new String[] {"KEY_NEW_RESOURCE_CONFIG_PRIMARY_ID", "KEY_NEW_RESOURCE_INSTALLATION_REQ_ID",
                            "KEY_NEW_RESOURCE_TEST_TOKEN", "KEY_NEW_RESOURCE_KEY_UPDATE", "KEY_NEW_RESOURCE_KEY_UPDATE_STATUS",
                            "KEY_NEW_RESOURCE_SET_TIME", "KEY_NEW_RESOURCE_SET_TIME_STATUS", "KEY_NEW_RESOURCE_DESFIRE_CONFIG", "KEY_NEW_RESOURCE_DESFIRE_CONFIG_STATUS",
                            "KEY_NEW_RESOURCE_CONFIG", "KEY_NEW_RESOURCE_CONFIG_STATUS", "KEY_NEW_RESOURCE_BLE_CONFIG", "KEY_NEW_RESOURCE_BLE_CONFIG_STATUS", "KEY_NEW_RESOURCE_OVERALL_INSTALLATION_STATUS" }, "FOREIGN_KEY_NEW_RESOURCE_CONFIG=?",
                    new String[] { resourceID }, null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    int req_id = Integer.parseInt(cursor.getString(1));
                    String test_token = cursor.getString(2);
                    String key_update = cursor.getString(3);
                    int key_update_status = cursor.getInt(4);
                    String set_time = cursor.getString(5);
                    int set_time_status = cursor.getInt(6);
                    String desfire_config = cursor.getString(7);
                    int desfire_config_status = cursor.getInt(8);
                    String resource_config = cursor.getString(9);
                    int resource_config_status = cursor.getInt(10);
                    String ble_config = cursor.getString(11);
                    int ble_config_status = cursor.getInt(12);
                    String friendlyName = cursor.getString(13);

                    // Only rows with a key update fill the result. If several rows match, each one
                    // overwrites the same object, so the last row read wins.
                    if (key_update != null){
                        resConfig.setResourceId(Util.parseId(resourceID));
                        resConfig.setInstallationRequestId(req_id);

                        // Both an empty string and the literal text "null" mean "no value". These
                        // text columns must not be SQL NULL: isEmpty() on a null string throws,
                        // and the method then returns null.
                        if (test_token.isEmpty() || test_token.equals("null")) {
                            test_token = null;
                        }
                        resConfig.setTestToken(test_token);

                        if (key_update.isEmpty() || key_update.equals("null")) {
                            key_update = null;
                        }
                        resConfig.setKeyUpdate(key_update);
                        resConfig.setKeyUpdateStatus(key_update_status);

                        if (set_time.isEmpty() || set_time.equals("null")) {
                            set_time = null;
                        }
                        resConfig.setSetTime(set_time);
                        resConfig.setSetTimeStatus(set_time_status);

                        if (desfire_config.isEmpty() || desfire_config.equals("null")) {
                            desfire_config = null;
                        }
                        resConfig.setDesfireConfig(desfire_config);
                        resConfig.setDesfireConfigStatus(desfire_config_status);

                        if (resource_config.isEmpty() || resource_config.equals("null")) {
                            resource_config = null;
                        }
                        resConfig.setResourceConfig(resource_config);
                        resConfig.setResourceConfigStatus(resource_config_status);

                        if (ble_config.isEmpty() || ble_config.equals("null")) {
                            ble_config = null;
                        }
                        resConfig.setBleConfig(ble_config);
                        resConfig.setBleConfigStatus(ble_config_status);
                        // Column 13 is the overall installation status, held in a local named
                        // friendlyName.
                        resConfig.setOverallInstallationStatus(friendlyName);

                        resConfig.setAvailable(true);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            return resConfig;
        }
        catch (Exception e){
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
            return null;
        }
    }


    /**
     * True if at least one user data row has a non-NULL token. An empty string still counts as a
     * token. Read errors give false, the same as having no token.
     */
    public boolean hasAuthToken() {
        boolean hasToken = false;
        try {
            SQLiteDatabase database = this.getReadableDatabase();

            Cursor cursor = database.query("TABLE_OBLENEX_USER_DATA", new String[] {"KEY_AUTH_TOKEN_JSON"}, null, null, null,
                    null, null, null);


            if (cursor.moveToFirst()) {
                do {
                    String data = cursor.getString(0);
                    if (data != null) hasToken = true;
                } while (cursor.moveToNext());
            }

            cursor.close();

        }
        catch (Exception e){
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
            return false;
        }

        return  hasToken;
    }

    //Retrieves the stored data of the user resource with the given id.
    public DbResource getUserResource(String resourceID) {
        DbResource userResource;
        try {
            userResource = new DbResource();

            SQLiteDatabase database = this.getReadableDatabase();
            Cursor cursor = database.query("TABLE_USER_RESOURCES", new String[] {"KEY_USER_RESOURCE_ID", "KEY_USER_RESOURCE_DESCRIPTION",
                    "KEY_USER_RESOURCE_REAL_ADDRESS", "KEY_USER_RESOURCE_SERIAL_NUMBER", "KEY_USER_RESOURCE_LATITUDE", "KEY_USER_RESOURCE_LONGITUDE",
                    "KEY_USER_RESOURCE_MAC_ADDRESS", "KEY_USER_RESOURCE_ADDITIONAL_INFO", "KEY_USER_RESOURCE_SOFT_TOKEN", "KEY_USER_RESOURCE_LOCATION_NAME",
                    "KEY_USER_RESOURCE_FLOOR_INFORMATION", "KEY_USER_RESOURCE_DOOR_ID", "KEY_USER_RESOURCE_TYPE", "KEY_USER_RESOURCE_RESERVATION_STATUS",
                    "KEY_USER_RESOURCE_RESERVATION_RELEASING_TIME", "KEY_USER_RESOURCE_RESERVATION_PENDING_SERVER_UPDATE", "KEY_RESOURCE_RESERVATION_OPERATION_MODE", "KEY_USER_RESOURCE_ACCOUNT_ID",
                    "KEY_USER_RESOURCE_ACCOUNT_NAME", "KEY_USER_RESOURCE_SUPPORT_EMAIL", "KEY_USER_RESOURCE_SUPPORT_NUMBER", "KEY_USER_RESOURCE_LOCATION_ID"},
                    "KEY_USER_RESOURCE_ID=?",
                    new String[] { resourceID }, null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    String resourceId = cursor.getString(0);

                    if (resourceId != null){
                        // The id comes from the argument, not from the cursor; the WHERE clause
                        // makes the two equal.
                        userResource.setResourceId(resourceID);
                        userResource.setDescription(cursor.getString(1));
                        userResource.setRealAddress(cursor.getString(2));
                        userResource.setSerialNumber(cursor.getString(3));
                        userResource.setLatitude(cursor.getString(4));
                        userResource.setLongitude(cursor.getString(5));
                        userResource.setMacAddress(cursor.getString(6));
                        userResource.setResourceId(resourceID);
                        userResource.setAdditionalInfo(cursor.getString(7));
                        // Validity windows come from a separate query, one for each matching row.
                        userResource.setValidityWindows(loadResourceTokens(resourceID));
                        userResource.setSoftToken(cursor.getInt(8) != 0);
                        userResource.setLocationName(cursor.getString(9));
                        userResource.setFloorInformation(cursor.getString(10));
                        userResource.setDoorId(cursor.getString(11));
                        userResource.setType(cursor.getInt(12));
                        userResource.setReservationStatus(cursor.getInt(13));
                        userResource.setReservationReleasingTime(cursor.getString(14));
                        // Index 15, the pending server update flag, is fetched but skipped, so
                        // this jumps from 14 to 16.
                        userResource.setOperationMode(cursor.getString(16));
                        userResource.setAccountId(cursor.getInt(17));
                        userResource.setAccountName(cursor.getString(18));
                        userResource.setSupportEmail(cursor.getString(19));
                        userResource.setSupportNumber(cursor.getString(20));
                        userResource.setLocationId(cursor.getInt(21));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        catch (Exception e){
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
            return null;
        }
        return userResource;
    }

    //Retrieves the day ids of the resource exceptions stored for the given group.
    public List<String> getResourceExceptions(String resourceID) {
        List<String> barringIds;
        try
        {
            barringIds = new ArrayList<>();

            SQLiteDatabase database = this.getReadableDatabase();

            Cursor cursor = database.query("TABLE_RESOURCE_EXCEPTION", new String[] {"KEY_RESOURCE_EXCEPTION_PRIMARY_ID",
                            "KEY_RESOURCE_EXCEPTION_DAY_ID" }, "FOREIGN_KEY_RESOURCE_EXCEPTION=? AND KEY_RESOURCE_EXCEPTION_GROUP_ID=?",
                    new String[] { getUserEmail(), resourceID }, null, null, null, null);


            if (cursor.moveToFirst()) {
                do {
                    String id = cursor.getString(0);

                    if (id != null) {
                        // The day id is read as an integer and turned back into text, so stored
                        // values come out in plain decimal form.
                        String barringId = String.valueOf(cursor.getInt(1));
                        barringIds.add(barringId);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            return barringIds;
        }
        catch (Exception e){
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Returns the id of the user resource with this MAC address. The match is on the exact stored
     * string. When several rows match, the last one read wins. Null means no match or a failed
     * read.
     */
    public String getUserResourceIdByMacAddress(String macAddress) {
        String resourceId = null;
        try {
            SQLiteDatabase database = this.getReadableDatabase();

            Cursor cursor = database.query("TABLE_USER_RESOURCES", new String[] {"KEY_USER_RESOURCE_ID"},
                    "KEY_USER_RESOURCE_MAC_ADDRESS=?", new String[] { macAddress }, null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    String id = cursor.getString(0);
                    if (id != null) {
                        resourceId = id;
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        catch (Exception e){
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
            return null;
        }

        return resourceId;
    }

    /**
     * Returns 0 when no row matches and also when the read fails, so 0 cannot be told apart from a
     * real type of 0.
     */
    public int getUserResourceType(String resourceId) {
        int resourceType = 0;
        try {
            SQLiteDatabase database = this.getReadableDatabase();

            Cursor cursor = database.query("TABLE_USER_RESOURCES", new String[] {"KEY_USER_RESOURCE_ID", "KEY_USER_RESOURCE_TYPE"},
                    "KEY_USER_RESOURCE_ID=?", new String[] { resourceId }, null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    // Rows with a NULL id leave the type unchanged. Otherwise a later row
                    // overwrites an earlier one.
                    if (cursor.getString(0) != null) {
                        resourceType = cursor.getInt(1);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        catch (Exception e){
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
        return resourceType;
    }
}
