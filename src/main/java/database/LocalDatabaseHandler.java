package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import fi.oblenex.service.common.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Abstract SQLiteOpenHelper that subclasses build on; being package-private, only code in the
 * database package can extend or name it. getReadableDatabase and getWritableDatabase hand back
 * the helper's cached connection, which is why the methods close their cursors but never close the
 * database itself.
 */
abstract class LocalDatabaseHandler extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper compares this number with the version stored in the database file when it
     * opens it; raising it makes the helper run its upgrade callback on existing installs, and
     * lowering it leads to onDowngrade, which by default throws.
     */
    private static final int DATABASE_VERSION = 26;

    /**
     * Database
     */
    private static final String DATABASE_NAME = "OBLENEX_USER_DATABASE";



    /**
     * Constructor
     *
     * @param context context
     */
    LocalDatabaseHandler(Context context) {
        // A null cursor factory makes every query in this class return the platform's default
        // SQLiteCursor.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Get resource tokens
     * @param resourceId resource id
     * @return ValidityWindow
     */
    private List<ValidityWindow> loadResourceTokens(String resourceId) {

        // Builds one ValidityWindow per token row of the resource: not-before and not-after are
        // parsed as decimal millisecond strings, so "60000" becomes a Date one minute after the
        // epoch, and the token text is decoded through Util.base64Decode. saveUserResourceToken
        // fills those two columns from AuthToken.getIssuer and getLabel, so those values must be
        // numeric strings for this reader. Rows whose not-before is NULL are skipped; a NULL or
        // non-numeric not-after throws, and the whole call then returns null rather than a partial
        // list.
        List<ValidityWindow> resourceTokens;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String[] columns = {"KEY_USER_RESOURCE_TOKEN_NOT_BEFORE",
                    "KEY_USER_RESOURCE_TOKEN_NOT_AFTER",
                    "KEY_USER_RESOURCE_TOKEN"};
            Cursor cursor = db.query("TABLE_USER_RESOURCES_TOKEN", columns,
                    "FOREIGN_KEY_USER_RESOURCE_TOKEN=?",
                    new String[]{resourceId}, null, null, null, null);
            // With no matching rows the caller receives this empty list; only an exception
            // produces null.
            resourceTokens = new LinkedList<>();
            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getString(0) != null) {
                        Date tokenNotBefore = new Date(Long.parseLong(cursor.getString(0)));
                        Date tokenNotAfter = new Date(Long.parseLong(cursor.getString(1)));
                        byte[] token = Util.base64Decode(cursor.getString(2));
                        ValidityWindow validityWindow = new ValidityWindow(tokenNotBefore,
                                tokenNotAfter, token);
                        resourceTokens.add(validityWindow);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }catch (Exception e){
            Util.log("LocalDatabaseHandler", e.getMessage(),e);
            // The resource readers pass this result straight to DbResource.setValidities, so a
            // parsing or decoding failure shows up there as null validities rather than as an
            // error.
            return null;
        }
        return resourceTokens;
    }

    /**
     * Reads every token row of a resource back into AuthToken objects, reversing the column
     * mapping in saveUserResourceToken: token text to payload, not-before to issuer, not-after to
     * label, MAC address to owner, schedule id to expiresIn and exception group id to retries. The
     * value field is filled from the argument rather than a column. Rows with a NULL token are
     * skipped; no rows give an empty list and any exception gives null. The three resource list
     * readers pass this list to Util.selectEntry once per resource.
     */
    public List<AuthToken> getUserResourceTokens(String resourceSerialNumber) {
        List<AuthToken> authTokens;
        try {
            authTokens = new ArrayList<>();
            SQLiteDatabase db = this.getReadableDatabase();
            String[] columns = {"KEY_USER_RESOURCE_TOKEN",
                    "KEY_USER_RESOURCE_TOKEN_NOT_BEFORE",
                    "KEY_USER_RESOURCE_TOKEN_NOT_AFTER",
                    "KEY_USER_RESOURCE_TOKEN_MAC_ADDRESS",
                    "KEY_USER_RESOURCE_TOKEN_SCHEDULE_ID",
                    "KEY_USER_RESOURCE_TOKEN_EXCEPTION_GROUP_ID",};
            Cursor cursor = db.query("TABLE_USER_RESOURCES_TOKEN", columns,
                    "FOREIGN_KEY_USER_RESOURCE_TOKEN=?",
                    new String[]{resourceSerialNumber}, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getString(0) != null) {
                        AuthToken authToken = new AuthToken ();
                        authToken.setValue(resourceSerialNumber);
                        String token = cursor.getString(0);
                        // Both an empty string and the literal text "null" are treated as no
                        // token, so the payload is set to null instead of decoding those strings.
                        if(token.isEmpty() || token.equals("null")) {
                            authToken.setPayload((byte[])null);
                        } else {
                            authToken.setPayload(Util.base64Decode(token));
                        }
                        authToken.setIssuer(cursor.getString(1));
                        authToken.setLabel(cursor.getString(2));
                        authToken.setOwner(cursor.getString(3));
                        // getInt returns 0 for a NULL value, so a token saved without schedule or
                        // exception group ids reports 0 for both.
                        authToken.setExpiresIn(cursor.getInt(4));
                        authToken.setRetries(cursor.getInt(5));
                        authTokens.add(authToken);
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
        }
        catch (Exception e){
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
            return null;
        }
        return authTokens;
    }



    /**
     * Check if table exists
     * @param tableName table name
     * @return  true/false
     */
    public boolean hasTable(String tableName) {
        // Counts matching entries in sqlite_master, with the type and the name bound as
        // parameters. A null name, a null database or a closed database gives false. There is no
        // catch here, so a failing query throws to the caller; saveBlackList, savePinCodes,
        // saveDeviceInfo, getResourceBlackList and the other callers all invoke it inside their
        // own try blocks.
        boolean found = false;
        SQLiteDatabase mDatabase = this.getReadableDatabase();
        if (tableName != null && mDatabase != null) {
            if (mDatabase.isOpen()) {
                Cursor cursor = mDatabase.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?",
                        new String[] {"table", tableName});
                // COUNT(*) yields a single row, so this branch only guards against an empty
                // cursor; the count decides the result, 1 for an existing table and 0 otherwise.
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    return false;
                }
                int count = cursor.getInt(0);
                cursor.close();
                found = count > 0;
            }
        }
        return found;
    }

    /**
     * Stores the role with an insert that ignores conflicts; insertWithOnConflict returns -1 when
     * the row is ignored, and only then does the method fall back to an update. A row inserted
     * here carries only the role, with KEY_USER_ID filled as the rowid and the email left NULL.
     * Errors are logged and not reported to the caller.
     */
    public void saveUserRole(String userRole) {

        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("KEY_USER_ROLE", userRole);
            int status = (int) db.insertWithOnConflict("TABLE_OBLENEX_USER_DATA", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            // The fallback update has no WHERE clause, so it writes the role into every row of the
            // user data table.
            if (status == -1) {
                //Row exist
                db.update("TABLE_OBLENEX_USER_DATA", values, null, null);
            }
        } catch (Exception e){
            Util.log("LocalDatabaseHandler", e.getMessage(),e);
        }
    }


    /**
     * Check whether user has requested resource
     *
     * @param resourceId resourceSerialNumber
     * @return isRequestedResource
     */
    public boolean hasUserResource(String resourceId) {
        // Returns true when at least one resource row has this KEY_USER_RESOURCE_ID; the primary
        // id it reads is an INTEGER PRIMARY KEY and is never NULL, so any match counts. The
        // resource id column is UNIQUE, so at most one row can match. An exception returns false,
        // which callers cannot tell apart from an absent resource.
        boolean isRequestedResource;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            isRequestedResource = false;
            String[] columns = {"KEY_USER_RESOURCES_PRIMARY_ID"};
            Cursor cursor = db.query("TABLE_USER_RESOURCES", columns,
                    "KEY_USER_RESOURCE_ID=?",
                    new String[]{resourceId}, null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getString(0) != null) {
                        isRequestedResource = true;
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(),e);
            return false;

        }
        return isRequestedResource;
    }

    /**
     * Get resource config data for resource update
     * @param resourceId resource update request id
     * @return tokenConfig
     */
    public TokenConfig getResourceUpdateConfig(long resourceId) {
        // Builds a TokenConfig for one update request id. The config TLVs are loaded first through
        // getResourceConfigTlvs, then the config rows of the request are read and copied in when
        // their test token is non-NULL; with several matching rows the last one wins. With no
        // matching row the result is a fresh TokenConfig never marked active. Any exception in
        // this method returns null, while a failed TLV read only leaves the resource config null.
        TokenConfig tokenConfig;
        try {
            List<TokenConfig.KeyPart> keyParts = getResourceConfigTlvs(resourceId);
            tokenConfig = new TokenConfig();
            SQLiteDatabase db = this.getReadableDatabase();
            String[] columns = {"KEY_RESOURCE_UPDATE_CONFIG_PRIMARY_ID",
                    "KEY_RESOURCE_UPDATE_ID",
                    "KEY_RESOURCE_UPDATE_TEST_TOKEN",
                    "KEY_RESOURCE_UPDATE_SET_TIME",
                    "KEY_RESOURCE_UPDATE_SET_TIME_STATUS",
                    "KEY_RESOURCE_UPDATE_DESFIRE_CONFIG",
                    "KEY_RESOURCE_UPDATE_DESFIRE_CONFIG_STATUS",
                    "KEY_RESOURCE_UPDATE_CONFIG",
                    "KEY_RESOURCE_UPDATE_CONFIG_STATUS",
                    "KEY_RESOURCE_UPDATE_BLE_CONFIG",
                    "KEY_RESOURCE_UPDATE_BLE_CONFIG_STATUS",
                    "KEY_RESOURCE_OVERALL_UPDATE_STATUS"};
            // The request id is bound as its decimal string, so request 42 is matched as "42"
            // against FOREIGN_KEY_RESOURCE_UPDATE_REQ_ID.
            Cursor cursor = db.query("TABLE_RESOURCE_UPDATE_CONFIG_DATA", columns,
                    "FOREIGN_KEY_RESOURCE_UPDATE_REQ_ID=?",
                    new String[]{String.valueOf(resourceId)}, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    String serialNumber = cursor.getString(1);
                    String testToken = cursor.getString(2);
                    String configSetTime = cursor.getString(3);
                    int configSetTimeStatus = cursor.getInt(4);
                    String desfireConfiguration = cursor.getString(5);
                    int desfireConfigurationStatus = cursor.getInt(6);
                    // Index 8 is the config status; index 7, the config text, is not read here
                    // because the resource config is taken from the TLV list instead.
                    int resourceUpdate = cursor.getInt(8);
                    String bleConfiguration = cursor.getString(9);
                    int bleConfigurationStatus = cursor.getInt(10);
                    String overallUpdateStatus = cursor.getString(11);
                    if (testToken != null) {
                        // KEY_RESOURCE_UPDATE_ID holds the resource id as text written by
                        // saveResourceUpdateConfig through Util.toBase64, so it is decoded back to
                        // bytes here.
                        tokenConfig.setResourceId(Util.base64Decode(serialNumber));
                        tokenConfig.setRequestId(resourceId);

                        if(testToken.isEmpty() || testToken.equals("null")) {
                            tokenConfig.setTestToken(null);
                        } else {
                            tokenConfig.setTestToken(testToken);
                        }

                        // isEmpty is called directly on the set-time, DESFire and BLE strings, so
                        // a NULL in any of these columns throws inside the try and the whole
                        // method returns null; only the test token is null-checked beforehand.
                        if(configSetTime.isEmpty() || configSetTime.equals("null")) {
                            tokenConfig.setConfigTime((String) null);
                        } else {
                            tokenConfig.setConfigTime(configSetTime);
                        }
                        tokenConfig.setConfigTimeStatus(configSetTimeStatus);

                        if(desfireConfiguration.isEmpty() || desfireConfiguration.equals("null")) {
                            tokenConfig.setDesfireConfig(null);
                        } else {
                            tokenConfig.setDesfireConfig(desfireConfiguration);
                        }
                        tokenConfig.setDesfireConfigStatus(desfireConfigurationStatus);

                        // The same TLV list loaded before the query is attached, whichever row
                        // ends up copied.
                        tokenConfig.setResourceConfig(keyParts);
                        tokenConfig.setResourceConfigStatus(resourceUpdate);

                        if(bleConfiguration.isEmpty() || bleConfiguration.equals("null")) {
                            tokenConfig.setBleConfig((String)null);
                        } else {
                            tokenConfig.setBleConfig(bleConfiguration);
                        }
                        tokenConfig.setBleConfigStatus(bleConfigurationStatus);
                        // The overall update status text travels in the key label field, matching
                        // saveResourceUpdateConfig, which writes getKeyLabel into
                        // KEY_RESOURCE_OVERALL_UPDATE_STATUS.
                        tokenConfig.setKeyLabel(overallUpdateStatus);
                        tokenConfig.setActive(true);
                    }

                } while (cursor.moveToNext());
            }
            cursor.close();
        }catch (Exception e){
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
            return null;
        }
        return tokenConfig;
    }

    /**
     * Get config TLVs of a resource update request
     *
     * @param resourceConfigId resource update request id
     * @return tlvs
     */
    public List<TokenConfig.KeyPart> getResourceConfigTlvs(long resourceConfigId) {
        // Returns the stored TLV rows of one update request sorted by order number ascending, so
        // list order follows KEY_RESOURCE_CONFIG_TLV_ORDER_NUMBER rather than insertion order.
        // Each row is mapped back the way saveKeyPart wrote it: request id to validFrom, TLV id to
        // validUntil, order number to revision, TLV text to salt, delivery receipt to alias,
        // server delivery status to kind. Rows with a NULL TLV are skipped, no rows give an empty
        // list, and an exception gives null.
        List<TokenConfig.KeyPart> keyParts;
        try {
            keyParts = new ArrayList<>();
            SQLiteDatabase db = this.getReadableDatabase();
            String[] columns = {"KEY_RESOURCE_CONFIG_TLV_PRIMARY_ID",
                    "FOREIGN_KEY_RESOURCE_RESOURCE_CONFIG_TLV_UPDATE_REQUEST_ID",
                    "KEY_RESOURCE_CONFIG_TLV_ID",
                    "KEY_RESOURCE_CONFIG_TLV_ORDER_NUMBER",
                    "KEY_RESOURCE_CONFIG_TLV",
                    "KEY_RESOURCE_CONFIG_TLV_DELIVERY_RECEIPT_FROM_RESOURCE",
                    "KEY_RESOURCE_CONFIG_TLV_DELIVERY_STATUS_TO_SERVER",
                    "KEY_RESOURCE_CONFIG_TLV_RESOURCE_ID"};
            // The foreign key column is declared TEXT, and saveKeyPart stores the long request id
            // into it, where TEXT affinity keeps it as its decimal string; binding String.valueOf
            // here compares like with like, e.g. 42 as "42".
            Cursor cursor = db.query("TABLE_RESOURCE_CONFIG_TLV", columns,
                    "FOREIGN_KEY_RESOURCE_RESOURCE_CONFIG_TLV_UPDATE_REQUEST_ID=?",
                    new String[]{String.valueOf(resourceConfigId)}, null, null,
                    "KEY_RESOURCE_CONFIG_TLV_ORDER_NUMBER ASC", null);
            if (cursor.moveToFirst()) {
                do {
                    long updateRequestId = cursor.getLong(1);
                    long tlvId = cursor.getLong(2);
                    int tlvOrderNumber = cursor.getInt(3);
                    String tlvBlobData = cursor.getString(4);
                    String deliveryReceipt = cursor.getString(5);
                    String deliveryStatus = cursor.getString(6);
                    String resourceId = cursor.getString(7);
                    if (tlvBlobData != null) {
                        TokenConfig.KeyPart keyPart = new TokenConfig.KeyPart();
                        // The resource id of a TLV row is stored base64-encoded by saveKeyPart and
                        // decoded here into the wrapped-key field.
                        keyPart.setWrappedKey(Util.base64Decode(resourceId));
                        keyPart.setValidFrom(updateRequestId);
                        keyPart.setValidUntil(tlvId);
                        keyPart.setRevision(tlvOrderNumber);
                        keyPart.setSalt(tlvBlobData);
                        keyPart.setAlias(deliveryReceipt);
                        keyPart.setKind(deliveryStatus);
                        keyParts.add(keyPart);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }catch (Exception e){
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
            return null;
        }
        return keyParts;
    }




    /**
     * Writes the overall installation status onto rows whose FOREIGN_KEY_NEW_RESOURCE_CONFIG
     * equals the given string; saveNewResourceConfiguration fills that key with the base64
     * resource id, and the status column written here is the one getNewResourceConfiguration hands
     * to setResourceName. Nothing is inserted when no row matches, and errors are only logged.
     */
    public void setNewResourceInstallationStatus(String macAddress, String status) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("KEY_NEW_RESOURCE_OVERALL_INSTALLATION_STATUS", status);
            db.update("TABLE_NEW_RESOURCE_CONFIGURATION_DATA", values,
                    "FOREIGN_KEY_NEW_RESOURCE_CONFIG=?",
                    new String[]{macAddress});
        } catch (Exception e){
            Util.log("LocalDatabaseHandler", e.getMessage(),e);
        }
    }

    /**
     * Update-only: sets the releasing time on the resource row with this id and does nothing when
     * the resource is not stored. The resource readers pass this column to DbResource.setModel.
     */
    public void setReservationReleasingTime(String hexDataSerialNumber, String lastNfcTime) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("KEY_USER_RESOURCE_RESERVATION_RELEASING_TIME", lastNfcTime);
            db.update("TABLE_USER_RESOURCES", values,
                    "KEY_USER_RESOURCE_ID=?",
                    new String[]{hexDataSerialNumber});
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(),e);
        }
    }

    /**
     * Update-only write of the pending-server-update column. getUserResources returns a resource
     * only when this column is non-NULL, and saveUserResource does not write it, so a freshly
     * saved resource stays out of that list until a non-null value is stored here.
     */
    public void setReservationPendingServerUpdate(String hexDataSerialNumber, String lastNfcStatus) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("KEY_USER_RESOURCE_RESERVATION_PENDING_SERVER_UPDATE", lastNfcStatus);
            db.update("TABLE_USER_RESOURCES", values,
                    "KEY_USER_RESOURCE_ID=?",
                    new String[]{hexDataSerialNumber});
        }
        catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
    }
    /**
     * Returns the auth token JSON, scanning every row so the last non-NULL value wins. The
     * sentinel string is returned when no row holds a token and null on an exception, so callers
     * have three outcomes to handle.
     */
    public String getAuthTokenJson(){
        String authTokenJson = "RESULT_AUTH_TOKEN_NOT_AVAILABLE";
        try{
            SQLiteDatabase db = this.getReadableDatabase();
            String[] columns = {"KEY_AUTH_TOKEN_JSON"};
            Cursor cursor = db.query("TABLE_OBLENEX_USER_DATA", columns,
                    null, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getString(0) != null) {
                        authTokenJson = cursor.getString(0);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e){
                Util.log("LocalDatabaseHandler", e.getMessage(),e);
            return null;
        }
        return authTokenJson;
    }


    /**
     * Returns the stored user email, last non-NULL row winning, the sentinel "noUserEmail" when
     * none is stored, and null on an exception. Several savers and readers use this value as the
     * owner key, among them saveInstallationRequest, saveResourceType, saveUpdateRequestLocation,
     * saveResourceSchedule and saveResourceException, and each call runs its own query.
     */
    public String getUserEmail() {
        String userEmail = "noUserEmail";
        try{
            SQLiteDatabase db = this.getReadableDatabase();
            String[] columns = {"KEY_USER_EMAIL"};
            Cursor cursor = db.query("TABLE_OBLENEX_USER_DATA", columns,
                    null, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getString(0) != null) {
                        userEmail = cursor.getString(0);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();

        }catch(Exception e){
            Util.log("LocalDatabaseHandler", e.getMessage(),e);
            return null;
        }
        return userEmail;
    }


    /**
     * Reads every installation request row, of any owner, into ProfileRecord objects with the
     * mapping used by saveInstallationRequest: base64 resource id to payload, request id to count,
     * serial number to title, MAC address to street, door id to zip code, door description to
     * note, additional info to city, firmware to country, message to region, status to phone,
     * manufacturer to email, model to website and account name to fax. Rows with a NULL resource
     * id are skipped.
     */
    public List<ProfileRecord> getInstallationRequests() {
        List<ProfileRecord> profileRecords;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            profileRecords = new ArrayList<>();
            String[] columns = {"KEY_INSTALLATION_REQ_PRIMARY_ID",
                    "KEY_INSTALLATION_REQ_RESOURCE_ID",
                    "KEY_INSTALLATION_REQUEST_ID",
                    "KEY_INSTALLATION_REQ_RESOURCE_SERIAL_NUMBER",
                    "KEY_INSTALLATION_REQ_MAC_ADDRESS",
                    "KEY_INSTALLATION_REQ_DOOR_ID",
                    "KEY_INSTALLATION_REQ_DOOR_POSITION_DESCRIPTION",
                    "KEY_INSTALLATION_REQ_RESOURCE_ADDITIONAL_INFO",
                    "KEY_INSTALLATION_REQ_RESOURCE_FIRMWARE_INFO",
                    "KEY_INSTALLATION_REQ_MESSAGE",
                    "KEY_INSTALLATION_REQ_STATUS",
                    "KEY_INSTALLATION_REQ_MANUFACTURER",
                    "KEY_INSTALLATION_REQ_MODEL_INFO",
                    "KEY_INSTALLATION_REQ_ACCOUNT_NAME"
            };
            Cursor cursor = db.query("TABLE_INSTALLATION_REQ_DETAILS", columns,
                    null, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    String resourceId = cursor.getString(1);
                    String installationRequestId = cursor.getString(2);
                    String serialNumber = cursor.getString(3);
                    String macAddress = cursor.getString(4);
                    String doorId = cursor.getString(5);
                    String doorPositionDescription = cursor.getString(6);
                    String resourceAdditionalInfo = cursor.getString(7);
                    String resourceFirmwareInfo = cursor.getString(8);
                    String msg = cursor.getString(9);
                    String status = cursor.getString(10);
                    String manufacturer = cursor.getString(11);
                    String modelInfo = cursor.getString(12);
                    String accountName = cursor.getString(13);
                    if (resourceId != null) {
                        ProfileRecord profileRecord = new ProfileRecord();
                        profileRecord.setPayload(Util.base64Decode(resourceId));
                        // The request id is stored as text and parsed here; a NULL or non-numeric
                        // value throws and the method returns null for the whole list rather than
                        // skipping that row.
                        profileRecord.setCount(Integer.parseInt(installationRequestId));
                        profileRecord.setTitle(serialNumber);
                        profileRecord.setStreet(macAddress);
                        profileRecord.setZipCode(doorId);
                        profileRecord.setNote(doorPositionDescription);
                        profileRecord.setCity(resourceAdditionalInfo);
                        profileRecord.setCountry(resourceFirmwareInfo);
                        profileRecord.setRegion(msg);
                        profileRecord.setPhone(status);
                        profileRecord.setEmail(manufacturer);
                        profileRecord.setWebsite(modelInfo);
                        profileRecord.setFax(accountName);
                        profileRecords.add(profileRecord);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e){
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
            return null;
        }
        return profileRecords;
    }


    // Returns only resources of type 1 that have a pending server update value.
    public List<DbResource> getUserResources() {

        // Each kept row triggers two more queries, loadResourceTokens and getUserResourceTokens,
        // so N kept resources cost 1 + 2N queries. Column positions follow the long projection in
        // the query: index 14 is the releasing time, 15 the pending update and 16 the operation
        // mode, handed to setModel, setVersion and setAlias. Any exception returns null for the
        // whole list.
        try {

            List<DbResource> dbResources = new ArrayList<>();

            SQLiteDatabase db = this.getReadableDatabase();
            // The type is bound as the string "1"; the column has INTEGER affinity, so SQLite
            // converts the bound text and compares it as the number 1.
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
                    // saveUserResource stores this flag from a boolean, so it holds 1 or 0, and
                    // getInt(...) != 0 turns it back into the flag.
                    softToken = cursor.getInt(8) != 0;
                    resourceLocationName = cursor.getString(9);
                    resourceFloorInformation = cursor.getString(10);
                    resourceDoorId = cursor.getString(11);
                    resourceType = cursor.getInt(12);
                    reservationStatus = cursor.getInt(13);
                    resourceReleasingTime = cursor.getString(14);
                    resourcePendingServerUpdate = cursor.getString(15);
                    resourceOperationMode = cursor.getString(16);
                    resourceAccountId = cursor.getInt(17);
                    resourceAccountName = cursor.getString(18);
                    resourceAccountSupportEmail = cursor.getString(19);
                    resourceAccountSupportNumber = cursor.getString(20);
                    resourceAccountLocationId = cursor.getInt(21);

                    // A resource whose pending-update column is NULL is left out entirely; this
                    // filter is what sets this method apart from getTypedUserResources.
                    if (resourcePendingServerUpdate != null) {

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
                        // loadResourceTokens reads the same token rows that getUserResourceTokens
                        // reads on the next line, so each resource's tokens are fetched twice in
                        // two shapes.
                        dbResource.setValidities(loadResourceTokens(resourceId));
                        // Util.selectEntry receives the resource id together with its full token
                        // list; a null list from a failed getUserResourceTokens reaches it
                        // unchanged.
                        dbResource.setMetadata(Util.selectEntry(resourceId, getUserResourceTokens(resourceId)));
                        dbResource.setSoftToken(softToken);
                        dbResource.setResourceType(resourceType);
                        dbResource.setReservationStatus(reservationStatus);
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

            return dbResources;
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Returns the stored login flag: the last non-NULL row wins and Boolean.parseBoolean maps
     * "true", in any letter case, to true and every other text to false. setLoginState writes
     * String.valueOf(boolean), so the round trip holds. No row and any exception both give false.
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
     * Fills one UserProfile from the personal data table; rows with a NULL first name are skipped
     * and a later row overwrites an earlier one. The mapping matches saveUserPersonalData: role to
     * mobile, role name to company, support email to region and support number to suffix. With no
     * usable row an empty profile is returned, and an exception returns null.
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
                    if (cursor.getString(0) != null) {

                        userProfile.setFirstName(cursor.getString(0));
                        userProfile.setLastName(cursor.getString(1));
                        userProfile.setEmail(cursor.getString(2));
                        userProfile.setStreet(cursor.getString(3));
                        userProfile.setCity(cursor.getString(4));
                        userProfile.setZipcode(cursor.getString(5));
                        userProfile.setCountry(cursor.getString(6));
                        userProfile.setPhone(cursor.getString(7));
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
     * Runs the same type-1 query as getUserResources but keeps every row with a non-NULL resource
     * id, whatever its pending-update value. The pending-update value is read and dropped and
     * setVersion is never called, so the resource's version stays unset. Each kept row costs two
     * more token queries, and an exception returns null.
     */
    public List<DbResource> getTypedUserResources() {

        try {

            List<DbResource> dbResources = new ArrayList<>();

            SQLiteDatabase db = this.getReadableDatabase();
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
                    // Read and discarded; the pending-update value is not copied onto the resource
                    // in this method.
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
                        dbResource.setMetadata(Util.selectEntry(resourceId, getUserResourceTokens(resourceId)));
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
     * Same mapping as getTypedUserResources but without the type filter, so resources of every
     * type are returned, each with its validity windows and selected token metadata.
     * Pending-update values are read and dropped here as well, and any exception returns null.
     */
    public List<DbResource> getAllUserResources() {

        try {

            List<DbResource> dbResources = new ArrayList<>();

            SQLiteDatabase db = this.getReadableDatabase();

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
                        dbResource.setMetadata(Util.selectEntry(resourceId, getUserResourceTokens(resourceId)));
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
     * SQLiteOpenHelper calls onConfigure before onCreate, onUpgrade and onOpen, so foreign-key
     * checks are already on while the schema is built and whenever child rows are written.
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        db.setForeignKeyConstraintsEnabled(true);
    }


    /**
     * Creates every table in one pass: the user data table, keyed by its UNIQUE email, is the
     * root, and the others hang off it, off the resource table or off the update request tables
     * through foreign keys. None of the foreign keys declares an ON DELETE action, so with
     * enforcement on a parent row cannot be deleted while child rows still point at it, which is
     * why the delete methods clear child tables first.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL("PRAGMA foreign_keys=1");

        // KEY_USER_ID as INTEGER PRIMARY KEY aliases the rowid and fills itself; UNIQUE on
        // KEY_USER_EMAIL lets the email act as parent key for the resource, personal data,
        // installation, type, location, schedule, exception and account tables, and it is the
        // constraint saveUserEmailAndToken relies on to detect an existing user.
        String CREATE_OBLENEX_USER_DATA_TABLE = "CREATE TABLE TABLE_OBLENEX_USER_DATA(KEY_USER_ID INTEGER PRIMARY KEY,KEY_USER_EMAIL TEXT,KEY_CURRENT_USER_EMAIL TEXT,KEY_LOGIN_STATE TEXT,KEY_CURRENT_LANGUAGE TEXT,KEY_NOTIFICATION_STATUS TEXT,KEY_LOGGER_VIEW_STATUS TEXT,KEY_ACCEPTED_TOS TEXT,KEY_USER_ROLE TEXT,KEY_AUTH_TOKEN_JSON TEXT,UNIQUE(KEY_USER_EMAIL))";
        db.execSQL(CREATE_OBLENEX_USER_DATA_TABLE);

        // UNIQUE on KEY_USER_RESOURCE_ID makes it the parent key for the token, maintenance,
        // access log, black list, pin code and device info tables. The soft-token column is
        // declared TEXT but is written from a boolean and read back with getInt.
        String CREATE_RESOURCES_TABLE = "CREATE TABLE TABLE_USER_RESOURCES(FOREIGN_KEY_USER_RESOURCE TEXT,KEY_USER_RESOURCES_PRIMARY_ID INTEGER PRIMARY KEY,KEY_USER_RESOURCE_ID TEXT,KEY_USER_RESOURCE_SERIAL_NUMBER TEXT,KEY_USER_RESOURCE_ADDITIONAL_INFO TEXT,KEY_USER_RESOURCE_MAC_ADDRESS TEXT,KEY_USER_RESOURCE_DESCRIPTION TEXT,KEY_USER_RESOURCE_REAL_ADDRESS TEXT,KEY_USER_RESOURCE_LOCATION_NAME TEXT,KEY_USER_RESOURCE_FLOOR_INFORMATION TEXT,KEY_USER_RESOURCE_DOOR_ID TEXT,KEY_USER_RESOURCE_KEY_PROVIDER TEXT,KEY_USER_RESOURCE_TOKEN TEXT,KEY_USER_RESOURCE_BLACK_LIST_PACKAGE TEXT,KEY_USER_RESOURCE_LATITUDE TEXT,KEY_USER_RESOURCE_LONGITUDE TEXT,KEY_USER_RESOURCE_SOFT_TOKEN TEXT,KEY_USER_RESOURCE_TYPE INTEGER,KEY_USER_RESOURCE_RESERVATION_STATUS INTEGER,KEY_USER_RESOURCE_RESERVATION_RELEASING_TIME TEXT,KEY_USER_RESOURCE_RESERVATION_PENDING_SERVER_UPDATE TEXT,KEY_RESOURCE_RESERVATION_OPERATION_MODE TEXT,KEY_USER_RESOURCE_ACCOUNT_ID INTEGER,KEY_USER_RESOURCE_ACCOUNT_NAME TEXT,KEY_USER_RESOURCE_SUPPORT_EMAIL TEXT,KEY_USER_RESOURCE_SUPPORT_NUMBER TEXT,KEY_USER_RESOURCE_LOCATION_ID INTEGER,UNIQUE(KEY_USER_RESOURCE_ID), FOREIGN KEY (FOREIGN_KEY_USER_RESOURCE) REFERENCES TABLE_OBLENEX_USER_DATA(KEY_USER_EMAIL));";

        db.execSQL(CREATE_RESOURCES_TABLE);

        // No UNIQUE constraint besides the rowid, so saveUserResourceToken keeps one row per token
        // by updating on resource id plus token text before inserting.
        String CREATE_USER_RESOURCE_TOKENS_TABLE = "CREATE TABLE TABLE_USER_RESOURCES_TOKEN(FOREIGN_KEY_USER_RESOURCE_TOKEN TEXT,KEY_USER_RESOURCES_TOKEN_PRIMARY_ID INTEGER PRIMARY KEY,KEY_USER_RESOURCE_TOKEN TEXT,KEY_USER_RESOURCE_TOKEN_NOT_BEFORE TEXT,KEY_USER_RESOURCE_TOKEN_NOT_AFTER TEXT,KEY_USER_RESOURCE_TOKEN_MAC_ADDRESS TEXT,KEY_USER_RESOURCE_TOKEN_SCHEDULE_ID INTEGER,KEY_USER_RESOURCE_TOKEN_EXCEPTION_GROUP_ID INTEGER, FOREIGN KEY (FOREIGN_KEY_USER_RESOURCE_TOKEN) REFERENCES TABLE_USER_RESOURCES(KEY_USER_RESOURCE_ID));";
        db.execSQL(CREATE_USER_RESOURCE_TOKENS_TABLE);

        String CREATE_USER_PERSONAL_DATA_TABLE = "CREATE TABLE TABLE_USER_PERSONAL_DATA(FOREIGN_KEY_USER_PERSONAL_DATA TEXT,KEY_USER_PERSONAL_DATA_PRIMARY_ID INTEGER PRIMARY KEY,KEY_USER_PERSONAL_DATA_FIRST_NAME TEXT,KEY_USER_PERSONAL_DATA_LAST_NAME TEXT,KEY_USER_PERSONAL_DATA_EMAIL_ADDRESS TEXT,KEY_USER_PERSONAL_DATA_STREET_ADDRESS TEXT,KEY_USER_PERSONAL_DATA_CITY_NAME TEXT,KEY_USER_PERSONAL_DATA_ZIP_CODE TEXT,KEY_USER_PERSONAL_DATA_COUNTRY_NAME TEXT,KEY_USER_PERSONAL_DATA_PHONE_NUMBER TEXT,KEY_USER_PERSONAL_DATA_ROLE TEXT,KEY_USER_PERSONAL_DATA_ROLE_NAME TEXT,KEY_USER_PERSONAL_DATA_ACCOUNT_ID TEXT,KEY_USER_PERSONAL_DATA_ACCOUNT_NAME TEXT,KEY_USER_PERSONAL_DATA_TOKEN TEXT,KEY_USER_PERSONAL_DATA_TOKEN_EXP_DATE TEXT,KEY_USER_PERSONAL_DATA_SUPPORT_EMAIL TEXT,KEY_USER_PERSONAL_DATA_SUPPORT_NUMBER TEXT,UNIQUE(KEY_USER_PERSONAL_DATA_EMAIL_ADDRESS), FOREIGN KEY (FOREIGN_KEY_USER_PERSONAL_DATA) REFERENCES TABLE_OBLENEX_USER_DATA(KEY_USER_EMAIL));";
        db.execSQL(CREATE_USER_PERSONAL_DATA_TABLE);

        // The LONG type name contains none of SQLite's affinity keywords, so the sending time
        // column gets NUMERIC affinity and stores whole numbers as integers.
        String CREATE_MAINTENANCE_DATA_TABLE = "CREATE TABLE TABLE_RESOURCE_MAINTENANCE_DATA(FOREIGN_KEY_RESOURCE_MAINTENANCE_DATA TEXT,KEY_RESOURCE_MAINTENANCE_DATA_PRIMARY_ID INTEGER PRIMARY KEY,KEY_RESOURCE_EVENT_LOG TEXT,KEY_RESOURCE_SERIAL_NUMBER TEXT,KEY_RESOURCE_BATTERY_LEVEL TEXT,KEY_RESOURCE_ALARM TEXT,KEY_RESOURCE_BLACK_LIST_DELIVERY_STATUS TEXT,KEY_RESOURCE_EVENT_LOG_DELIVERY_STATUS TEXT,KEY_RESOURCE_EVENT_LOG_SERVER_ERROR_RESPONSE TEXT,KEY_RESOURCE_EVENT_LOG_SENDING_TIME LONG, FOREIGN KEY (FOREIGN_KEY_RESOURCE_MAINTENANCE_DATA) REFERENCES TABLE_USER_RESOURCES(KEY_USER_RESOURCE_ID));";
        db.execSQL(CREATE_MAINTENANCE_DATA_TABLE);

        // The access log has no unique key other than its rowid, so every successful insert from
        // saveResourceAccessLog adds a row; trimAccessLog caps a resource at ten rows, and
        // getResourceAccessLog picks the newest by primary id.
        String CREATE_RESOURCE_ACCESS_LOG_TABLE = "CREATE TABLE TABLE_RESOURCE_ACCESS_LOG(FOREIGN_KEY_RESOURCE_ACCESS_LOG TEXT,KEY_RESOURCE_ACCESS_LOG_PRIMARY_ID INTEGER PRIMARY KEY,KEY_RESOURCE_ACCESS_DATE TEXT,KEY_RESOURCE_ACCESS_DATE_INT LONG,KEY_RESOURCE_ACCESS_TIME TEXT,KEY_RESOURCE_ACCESS_STATUS TEXT,KEY_RESOURCE_ACCESS_STATUS_INT INTEGER,KEY_RESOURCE_ACCESS_ERROR_REASON INTEGER,KEY_RESOURCE_ACCESS_IS_MAINTENANCE_FAILED INTEGER, FOREIGN KEY (FOREIGN_KEY_RESOURCE_ACCESS_LOG) REFERENCES TABLE_USER_RESOURCES(KEY_USER_RESOURCE_ID));";
        db.execSQL(CREATE_RESOURCE_ACCESS_LOG_TABLE);

        // Black list rows carry two delivery status columns: the plain one, set by saveBlackList
        // and read by getBlackList and getResourceBlackList, and the _TO_RESOURCE one, set by
        // saveResourceBlackList and updateBlackListDeliveryStatus and read by
        // getUndeliveredBlackList and getResourceBlackList.
        String CREATE_RESOURCE_BLACK_LIST_TABLE = "CREATE TABLE TABLE_RESOURCE_BLACK_LIST(FOREIGN_KEY_RESOURCE_BLACK_LIST TEXT,KEY_RESOURCE_BLACK_LIST_PRIMARY_ID INTEGER PRIMARY KEY,KEY_RESOURCE_BLACK_LIST_CONTENT TEXT,KEY_RESOURCE_BLACK_LIST_VERSION TEXT,KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_STATUS_TO_RESOURCE TEXT,KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_RECEIPT_FROM_RESOURCE TEXT,KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_STATUS TEXT, FOREIGN KEY (FOREIGN_KEY_RESOURCE_BLACK_LIST) REFERENCES TABLE_USER_RESOURCES(KEY_USER_RESOURCE_ID));";
        db.execSQL(CREATE_RESOURCE_BLACK_LIST_TABLE);

        // Pin codes likewise have two status columns: the plain one written by savePinCodes, and
        // the _TO_RESOURCE one written by saveResourcePinCode and updatePinCodeDeliveryStatus; the
        // pin code readers differ only in which combination of the two they filter on.
        String CREATE_RESOURCE_PIN_CODE_TABLE = "CREATE TABLE TABLE_RESOURCE_PIN_CODE(FOREIGN_KEY_RESOURCE_PIN_CODE TEXT,KEY_RESOURCE_PIN_CODE_PRIMARY_ID INTEGER PRIMARY KEY,KEY_RESOURCE_PIN_CODE_CONTENT TEXT,KEY_RESOURCE_PIN_CODE_VERSION TEXT,KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS_TO_RESOURCE TEXT,KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS TEXT, FOREIGN KEY (FOREIGN_KEY_RESOURCE_PIN_CODE) REFERENCES TABLE_USER_RESOURCES(KEY_USER_RESOURCE_ID));";
        db.execSQL(CREATE_RESOURCE_PIN_CODE_TABLE);

        // A device info row is identified by resource id, serial number, MAC address and firmware
        // in saveDeviceInfo, and by those four plus build hash in updateDeviceInfoStatus and
        // isDeviceInfoUndelivered.
        String CREATE_RESOURCE_DEVICE_INFO_TABLE = "CREATE TABLE TABLE_DEVICE_INFO(FOREIGN_KEY_DEVICE_INFO TEXT,KEY_DEVICE_INFO_PRIMARY_ID INTEGER PRIMARY KEY,KEY_DEVICE_INFO_SERIAL_NUMBER TEXT,KEY_DEVICE_INFO_FIRMWARE_INFO TEXT,KEY_DEVICE_INFO_BUILD_HASH TEXT,KEY_DEVICE_INFO_MAC_ADDRESS TEXT,KEY_DEVICE_INFO_PROTOCOL_VERSION TEXT,KEY_DEVICE_INFO_DELIVERY_STATUS TEXT, FOREIGN KEY (FOREIGN_KEY_DEVICE_INFO) REFERENCES TABLE_USER_RESOURCES(KEY_USER_RESOURCE_ID));";
        db.execSQL(CREATE_RESOURCE_DEVICE_INFO_TABLE);

        // UNIQUE on the base64 resource id allows one installation request per resource and makes
        // that id the parent key of the new-resource configuration table.
        String CREATE_INSTALLATION_REQ_TABLE = "CREATE TABLE TABLE_INSTALLATION_REQ_DETAILS(FOREIGN_KEY_INSTALLATION_REQ TEXT,KEY_INSTALLATION_REQ_PRIMARY_ID INTEGER PRIMARY KEY,KEY_INSTALLATION_REQ_RESOURCE_ID TEXT,KEY_INSTALLATION_REQUEST_ID TEXT,KEY_INSTALLATION_REQ_RESOURCE_SERIAL_NUMBER TEXT,KEY_INSTALLATION_REQ_MAC_ADDRESS TEXT,KEY_INSTALLATION_REQ_DOOR_ID TEXT,KEY_INSTALLATION_REQ_DOOR_POSITION_DESCRIPTION TEXT,KEY_INSTALLATION_REQ_RESOURCE_ADDITIONAL_INFO TEXT,KEY_INSTALLATION_REQ_RESOURCE_FIRMWARE_INFO TEXT,KEY_INSTALLATION_REQ_MESSAGE TEXT,KEY_INSTALLATION_REQ_STATUS TEXT,KEY_INSTALLATION_REQ_MANUFACTURER TEXT,KEY_INSTALLATION_REQ_MODEL_INFO TEXT,KEY_INSTALLATION_REQ_ACCOUNT_NAME TEXT,UNIQUE(KEY_INSTALLATION_REQ_RESOURCE_ID), FOREIGN KEY (FOREIGN_KEY_INSTALLATION_REQ) REFERENCES TABLE_OBLENEX_USER_DATA(KEY_USER_EMAIL));";
        db.execSQL(CREATE_INSTALLATION_REQ_TABLE);

        // A configuration row can only be inserted when an installation request with the same
        // base64 resource id exists, because its foreign key points at
        // KEY_INSTALLATION_REQ_RESOURCE_ID; the per-step status columns are integers written by
        // updateNewResourceStatus.
        String CREATE_NEW_RESOURCE_CONFIG_TABLE = "CREATE TABLE TABLE_NEW_RESOURCE_CONFIGURATION_DATA(FOREIGN_KEY_NEW_RESOURCE_CONFIG TEXT,KEY_NEW_RESOURCE_CONFIG_PRIMARY_ID INTEGER PRIMARY KEY,KEY_NEW_RESOURCE_INSTALLATION_REQ_ID TEXT,KEY_NEW_RESOURCE_OVERALL_INSTALLATION_STATUS TEXT,KEY_NEW_RESOURCE_TEST_TOKEN TEXT,KEY_NEW_RESOURCE_KEY_UPDATE TEXT,KEY_NEW_RESOURCE_KEY_UPDATE_STATUS INTEGER,KEY_NEW_RESOURCE_SET_TIME TEXT,KEY_NEW_RESOURCE_SET_TIME_STATUS INTEGER,KEY_NEW_RESOURCE_DESFIRE_CONFIG TEXT,KEY_NEW_RESOURCE_DESFIRE_CONFIG_STATUS INTEGER,KEY_NEW_RESOURCE_CONFIG TEXT,KEY_NEW_RESOURCE_CONFIG_STATUS INTEGER,KEY_NEW_RESOURCE_BLE_CONFIG TEXT,KEY_NEW_RESOURCE_BLE_CONFIG_STATUS INTEGER, FOREIGN KEY (FOREIGN_KEY_NEW_RESOURCE_CONFIG) REFERENCES TABLE_INSTALLATION_REQ_DETAILS(KEY_INSTALLATION_REQ_RESOURCE_ID));";
        db.execSQL(CREATE_NEW_RESOURCE_CONFIG_TABLE);

        // Capability flags are INTEGER columns holding 1 or 0, written from booleans by
        // saveResourceType and read back with getInt(...) != 0.
        String CREATE_RESOURCE_TYPE_TABLE = "CREATE TABLE TABLE_RESOURCE_TYPE(FOREIGN_KEY_RESOURCE_TYPE TEXT,KEY_RESOURCE_TYPE_PRIMARY_ID INTEGER PRIMARY KEY,KEY_RESOURCE_TYPE_MANUFACTURER_NAME TEXT,KEY_RESOURCE_TYPE_MODEL_NAME TEXT,KEY_RESOURCE_TYPE_DESCRIPTION TEXT,KEY_RESOURCE_TYPE_HAS_NFC INTEGER,KEY_RESOURCE_TYPE_HAS_BLE INTEGER,KEY_RESOURCE_TYPE_HAS_SOFT_TOKEN INTEGER,KEY_RESOURCE_TYPE_HAS_SEQUENCE INTEGER,KEY_RESOURCE_TYPE_HAS_PIN_ENABLED INTEGER,KEY_RESOURCE_TYPE_HAS_ANY_USER_MODE INTEGER,KEY_RESOURCE_TYPE_FRIENDLY_NAME TEXT,KEY_RESOURCE_TYPE_IS_WIFI_ENABLED INTEGER,KEY_RESOURCE_TYPE_IMAGE_URL TEXT,KEY_RESOURCE_TYPE_IS_BATTERY_POWERED INTEGER, FOREIGN KEY (FOREIGN_KEY_RESOURCE_TYPE) REFERENCES TABLE_OBLENEX_USER_DATA(KEY_USER_EMAIL));";
        db.execSQL(CREATE_RESOURCE_TYPE_TABLE);

        // UNIQUE on the location id makes it the parent key of update requests; numeric values
        // such as latitude and pending updates are stored as text and parsed on read.
        String CREATE_UPDATE_REQ_LOCATION_TABLE = "CREATE TABLE TABLE_UPDATE_REQ_LOCATION(FOREIGN_KEY_UPDATE_REQ_LOCATION TEXT,KEY_UPDATE_REQ_LOCATION_PRIMARY_ID INTEGER PRIMARY KEY,KEY_UPDATE_REQ_LOCATION_ID TEXT,KEY_UPDATE_REQ_LOCATION_NAME TEXT,KEY_UPDATE_REQ_LOCATION_ADDRESS TEXT,KEY_UPDATE_REQ_LOCATION_CITY TEXT,KEY_UPDATE_REQ_LOCATION_COUNTRY TEXT,KEY_UPDATE_REQ_LOCATION_LATITUDE TEXT,KEY_UPDATE_REQ_LOCATION_LONGITUDE TEXT,KEY_UPDATE_REQ_LOCATION_ZIP_CODE TEXT,KEY_UPDATE_REQ_LOCATION_PENDING_UPDATES TEXT,UNIQUE(KEY_UPDATE_REQ_LOCATION_ID), FOREIGN KEY (FOREIGN_KEY_UPDATE_REQ_LOCATION) REFERENCES TABLE_OBLENEX_USER_DATA(KEY_USER_EMAIL));";
        db.execSQL(CREATE_UPDATE_REQ_LOCATION_TABLE);

        // KEY_UPDATE_REQ_ID is the INTEGER PRIMARY KEY, so the request id passed to
        // saveResourceUpdateRequest becomes the rowid; a second insert with the same id conflicts
        // and is ignored, which is why that method updates first. The foreign key ties each
        // request to a stored location id.
        String CREATE_UPDATE_REQ_DETAILS_TABLE = "CREATE TABLE TABLE_UPDATE_REQ_DETAILS(FOREIGN_KEY_UPDATE_REQ TEXT,KEY_UPDATE_REQ_RESOURCE_ID TEXT,KEY_UPDATE_REQ_ID INTEGER PRIMARY KEY,KEY_UPDATE_LOCATION_ID TEXT,KEY_UPDATE_REQ_RESOURCE_SERIAL_NUMBER TEXT,KEY_UPDATE_REQ_MAC_ADDRESS TEXT,KEY_UPDATE_REQ_DOOR_ID TEXT,KEY_UPDATE_REQ_DOOR_DESCRIPTION TEXT,KEY_UPDATE_REQ_RESOURCE_NAME TEXT,KEY_UPDATE_REQ_RESOURCE_ADDITIONAL_INFO TEXT,KEY_UPDATE_REQ_RESOURCE_FIRMWARE_INFO TEXT,KEY_UPDATE_REQ_MESSAGE TEXT,KEY_UPDATE_REQ_STATUS TEXT,KEY_UPDATE_REQ_MANUFACTURER TEXT,KEY_UPDATE_REQ_MODEL_INFO TEXT, FOREIGN KEY (FOREIGN_KEY_UPDATE_REQ) REFERENCES TABLE_UPDATE_REQ_LOCATION(KEY_UPDATE_REQ_LOCATION_ID));";
        db.execSQL(CREATE_UPDATE_REQ_DETAILS_TABLE);

        // Config rows point at their update request by integer id; KEY_RESOURCE_UPDATE_ID holds
        // the base64 resource id text that getResourceUpdateConfig(String) searches on.
        String CREATE_UPDATE_CONFIG_TABLE = "CREATE TABLE TABLE_RESOURCE_UPDATE_CONFIG_DATA(KEY_RESOURCE_UPDATE_ID INTEGER,KEY_RESOURCE_UPDATE_CONFIG_PRIMARY_ID INTEGER PRIMARY KEY,FOREIGN_KEY_RESOURCE_UPDATE_REQ_ID INTEGER,KEY_RESOURCE_OVERALL_UPDATE_STATUS TEXT,KEY_RESOURCE_UPDATE_TEST_TOKEN TEXT,KEY_RESOURCE_UPDATE_SET_TIME TEXT,KEY_RESOURCE_UPDATE_SET_TIME_STATUS INTEGER,KEY_RESOURCE_UPDATE_DESFIRE_CONFIG TEXT,KEY_RESOURCE_UPDATE_DESFIRE_CONFIG_STATUS INTEGER,KEY_RESOURCE_UPDATE_CONFIG TEXT,KEY_RESOURCE_UPDATE_CONFIG_STATUS INTEGER,KEY_RESOURCE_UPDATE_BLE_CONFIG TEXT,KEY_RESOURCE_UPDATE_BLE_CONFIG_STATUS INTEGER, FOREIGN KEY (FOREIGN_KEY_RESOURCE_UPDATE_REQ_ID) REFERENCES TABLE_UPDATE_REQ_DETAILS(KEY_UPDATE_REQ_ID));";
        db.execSQL(CREATE_UPDATE_CONFIG_TABLE);

        // Change rows are keyed by request id and resource id with no UNIQUE constraint, so each
        // saveResourceUpdateChange call adds a row.
        String CREATE_RESOURCE_UPDATE_CHANGES_TABLE = "CREATE TABLE TABLE_RESOURCE_UPDATE_CHANGES(KEY_RESOURCE_UPDATE_CHANGES_RESOURCE_ID TEXT,KEY_RESOURCE_UPDATE_CHANGES_PRIMARY_ID INTEGER PRIMARY KEY,FOREIGN_KEY_RESOURCE_UPDATE_CHANGES_REQ_ID INTEGER,KEY_RESOURCE_UPDATE_CHANGE_TYPE TEXT,KEY_RESOURCE_UPDATE_CHANGE_FROM TEXT,KEY_RESOURCE_UPDATE_CHANGE_TO TEXT,KEY_RESOURCE_UPDATE_CHANGES_OVERALL_STATUS TEXT, FOREIGN KEY (FOREIGN_KEY_RESOURCE_UPDATE_CHANGES_REQ_ID) REFERENCES TABLE_UPDATE_REQ_DETAILS(KEY_UPDATE_REQ_ID));";
        db.execSQL(CREATE_RESOURCE_UPDATE_CHANGES_TABLE);

        // Schedules, like the exception table below, hang off the user email; their savers
        // identify a row by email plus schedule and rules ids, or by email plus group and day ids.
        String CREATE_RESOURCE_SCHEDULE_TABLE = "CREATE TABLE TABLE_RESOURCE_SCHEDULE(FOREIGN_KEY_RESOURCE_SCHEDULE TEXT,KEY_RESOURCE_SCHEDULE_PRIMARY_ID INTEGER PRIMARY KEY,KEY_RESOURCE_SCHEDULE_ID INTEGER,KEY_RESOURCE_SCHEDULE_RULES_ID INTEGER,KEY_RESOURCE_SCHEDULE_RULES_NAME TEXT,KEY_RESOURCE_SCHEDULE_RULES_STARTING_DAY TEXT,KEY_RESOURCE_SCHEDULE_RULES_END_DAY TEXT,KEY_RESOURCE_SCHEDULE_RULES_STARTING_TIME TEXT,KEY_RESOURCE_SCHEDULE_RULES_END_TIME TEXT, FOREIGN KEY (FOREIGN_KEY_RESOURCE_SCHEDULE) REFERENCES TABLE_OBLENEX_USER_DATA(KEY_USER_EMAIL));";
        db.execSQL(CREATE_RESOURCE_SCHEDULE_TABLE);


        String CREATE_RESOURCE_EXCEPTION_TABLE = "CREATE TABLE TABLE_RESOURCE_EXCEPTION(FOREIGN_KEY_RESOURCE_EXCEPTION TEXT,KEY_RESOURCE_EXCEPTION_PRIMARY_ID INTEGER PRIMARY KEY,KEY_RESOURCE_EXCEPTION_GROUP_ID INTEGER,KEY_RESOURCE_EXCEPTION_DAY_ID INTEGER,KEY_RESOURCE_EXCEPTION_ACCOUNT_ID INTEGER,KEY_RESOURCE_EXCEPTION_DATE TEXT,KEY_RESOURCE_EXCEPTION_DAY_NAME TEXT,KEY_RESOURCE_EXCEPTION_STARTING_TIME TEXT,KEY_RESOURCE_EXCEPTION_END_TIME TEXT, FOREIGN KEY (FOREIGN_KEY_RESOURCE_EXCEPTION) REFERENCES TABLE_OBLENEX_USER_DATA(KEY_USER_EMAIL));";
        db.execSQL(CREATE_RESOURCE_EXCEPTION_TABLE);

        // Accounts are identified by email plus account id in saveUserAccount.
        String CREATE_USER_ACCOUNT_TABLE = "CREATE TABLE TABLE_USER_ACCOUNT(FOREIGN_KEY_USER_ACCOUNT TEXT,KEY_USER_ACCOUNT_PRIMARY_ID INTEGER PRIMARY KEY,KEY_USER_ACCOUNT_ID INTEGER,KEY_USER_ACCOUNT_NAME TEXT,KEY_USER_ACCOUNT_ROLE TEXT,KEY_USER_ACCOUNT_COUNTRY TEXT,KEY_USER_ACCOUNT_CITY TEXT,KEY_USER_ACCOUNT_STREET_ADDRESS TEXT,KEY_USER_ACCOUNT_ZIP_CODE TEXT,KEY_USER_ACCOUNT_SUPPORT_EMAIL TEXT,KEY_USER_ACCOUNT_SUPPORT_NUMBER TEXT, FOREIGN KEY (FOREIGN_KEY_USER_ACCOUNT) REFERENCES TABLE_OBLENEX_USER_DATA(KEY_USER_EMAIL));";
        db.execSQL(CREATE_USER_ACCOUNT_TABLE);

        // The request id foreign key is declared TEXT, so stored request ids are held as decimal
        // strings and queried through String.valueOf.
        String CREATE_RESOURCE_CONFIG_TLV_TABLE = "CREATE TABLE TABLE_RESOURCE_CONFIG_TLV(KEY_RESOURCE_CONFIG_TLV_RESOURCE_ID INTEGER,KEY_RESOURCE_CONFIG_TLV_PRIMARY_ID INTEGER PRIMARY KEY,FOREIGN_KEY_RESOURCE_RESOURCE_CONFIG_TLV_UPDATE_REQUEST_ID TEXT,KEY_RESOURCE_CONFIG_TLV_ID INTEGER,KEY_RESOURCE_CONFIG_TLV_ORDER_NUMBER INTEGER,KEY_RESOURCE_CONFIG_TLV TEXT,KEY_RESOURCE_CONFIG_TLV_DELIVERY_RECEIPT_FROM_RESOURCE TEXT,KEY_RESOURCE_CONFIG_TLV_DELIVERY_STATUS_TO_SERVER TEXT, FOREIGN KEY (FOREIGN_KEY_RESOURCE_RESOURCE_CONFIG_TLV_UPDATE_REQUEST_ID) REFERENCES TABLE_UPDATE_REQ_DETAILS(KEY_UPDATE_REQ_ID));";
        db.execSQL(CREATE_RESOURCE_CONFIG_TLV_TABLE);
    }

    // Reads resource types, update request locations, update requests, new resource configurations
    // and user resource data from the local SQLite database.

    //Enables foreign keys
    @Override
    public void onOpen(SQLiteDatabase db) {
        db.execSQL("PRAGMA foreign_keys = 1;");
    }

    /**
     * Lists every stored resource type as AppSettings, mapping manufacturer to title, model to
     * subtitle, description to primary key, friendly name to secondary key and image URL to
     * description, with the seven capability flags on the boolean setters in the order
     * saveResourceType writes them. Rows with a NULL manufacturer are skipped and the primary id
     * at index 0 is not copied. An exception returns null.
     */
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

            if (cursor.moveToFirst()) {
                do {
                    String manufacturerName = cursor.getString(1);
                    String modelName = cursor.getString(2);
                    String description = cursor.getString(3);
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

                    if (manufacturerName != null){
                        AppSettings ty = new AppSettings();
                        ty.setTitle(manufacturerName);
                        ty.setSubtitle(modelName);
                        ty.setPrimaryKey(description);
                        ty.setAllowSync(hasNfc);
                        ty.setShowHints(hasBle);
                        ty.setDarkMode(hasSoftToken);
                        ty.setAutoLock(hasSequence);
                        ty.setNotify(hasPinEnabled);
                        ty.setDebug(hasAnyUserMode);
                        ty.setSecondaryKey(friendlyName);
                        ty.setVerbose(isWifiEnabled);
                        ty.setDescription(imageUrl);
                        ty.setLocked(isBatteryPowered);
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

    /**
     * Lists every stored update-request location, parsing the text columns written by
     * saveUpdateRequestLocation: location id and pending updates with Integer.parseInt, latitude
     * and longitude with Double.parseDouble, so "60.5" reads back as 60.5. Rows with a NULL
     * location id are skipped before parsing, but a NULL or malformed number in any other parsed
     * column throws and the method returns null for the whole list.
     */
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
                        updReqLoc.setLocationId(Integer.parseInt(locationId));
                        updReqLoc.setLocationName(locationName);
                        updReqLoc.setStreetAddress(streetAddress);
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

    /**
     * Lists every stored update request as a StoredSecret, reversing saveResourceUpdateRequest:
     * base64 resource id decoded to payload, request id to timestamp, location id parsed to
     * version, then the serial, MAC, door, name, description, info, firmware, message, status,
     * manufacturer and model onto the other fields. A NULL or non-numeric location id throws and
     * the whole call returns null.
     */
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

                    // Two log lines are written for every row read, including rows that are then
                    // skipped for a NULL resource id.
                    Util.log("LocalDatabaseHandler", "RESINV READING FROM DB entry");
                    Util.log("LocalDatabaseHandler", "RESINV: " + resourceName);
                    if (resourceID != null){
                        StoredSecret updReq = new StoredSecret();
                        updReq.setPayload(Util.base64Decode(resourceID));
                        updReq.setTimestamp(requestID);
                        // The location id is the value saveResourceUpdateRequest stored from
                        // getVersion, so it is parsed back into the version field.
                        updReq.setVersion(Integer.parseInt(locationID));
                        updReq.setSubtitle(serialNumber);
                        updReq.setUri(macAddress);
                        updReq.setOwner(doorID);
                        updReq.setTitle(resourceName);
                        updReq.setLabel(doorDescription);
                        updReq.setNotes(additionalInfo);
                        updReq.setFolder(firmwareInfo);
                        updReq.setCategory(message);
                        updReq.setModifiedBy(status);
                        updReq.setSecret(manufacturer);
                        updReq.setToken(modelInfo);
                        // Change rows are looked up by the still-encoded resource id, the same
                        // text saveResourceUpdateChange writes through Util.toBase64; this adds
                        // one query per request, so N requests cost 1 + N queries.
                        updReq.setAttachments(getResourceUpdateChanges(resourceID));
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
     * Builds the ResourceConfig of a resource under installation, looked up by the base64 resource
     * id string that also serves as the foreign key. Fields are copied only from rows with a
     * non-NULL key update; with several rows the last one wins, and with none the result is a
     * fresh config never marked active. The overall installation status column is handed to
     * setResourceName, mirroring saveNewResourceConfiguration, which writes getResourceName into
     * it.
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
                    // Parsed before the key-update check, so a NULL or non-numeric installation
                    // request id throws for any row and the method returns null.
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

                    // Rows with a NULL key update contribute nothing, though their request id has
                    // already been parsed.
                    if (key_update != null){
                        resConfig.setResourceId(Util.base64Decode(resourceID));
                        resConfig.setRequestId(req_id);

                        // Each text field is normalised the same way: an empty string or the
                        // literal "null" becomes a real null. isEmpty runs without a null check,
                        // so a NULL test token, set time, DESFire, resource or BLE config throws
                        // and the whole result is null.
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
                        resConfig.setConfigTime(set_time);
                        resConfig.setConfigTimeStatus(set_time_status);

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
                        resConfig.setResourceName(friendlyName);

                        // Marks the config as loaded; a result from no matching row keeps the flag
                        // at its default.
                        resConfig.setActive(true);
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
     * Returns true when any row of the user data table holds a non-NULL token JSON; unlike
     * getAuthTokenJson it returns false on an exception.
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
        // The projection orders columns differently from the list readers, with description at
        // index 1 and address at 2, so the index reads below must follow this array. The resource
        // id is taken from the argument, and the pending-update column at index 15 is not read, so
        // version and token metadata stay unset; only validity windows are loaded, through
        // loadResourceTokens. No match returns an empty DbResource, and an exception returns null.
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
                        userResource.setResourceId(resourceID);
                        userResource.setDescription(cursor.getString(1));
                        userResource.setAddress(cursor.getString(2));
                        userResource.setSerialNumber(cursor.getString(3));
                        userResource.setLatitude(cursor.getString(4));
                        userResource.setLongitude(cursor.getString(5));
                        userResource.setMacAddress(cursor.getString(6));
                        userResource.setResourceId(resourceID);
                        userResource.setAdditionalInfo(cursor.getString(7));
                        userResource.setValidities(loadResourceTokens(resourceID));
                        userResource.setSoftToken(cursor.getInt(8) != 0);
                        userResource.setReference(cursor.getString(9));
                        userResource.setTag(cursor.getString(10));
                        userResource.setOwner(cursor.getString(11));
                        userResource.setResourceType(cursor.getInt(12));
                        userResource.setReservationStatus(cursor.getInt(13));
                        userResource.setModel(cursor.getString(14));
                        userResource.setAlias(cursor.getString(16));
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
        // Returns, as strings, the day ids of exception rows owned by the current user email whose
        // group id equals the argument; getUserEmail runs its own query first. These strings are
        // what getResourceExceptions(List) matches against KEY_RESOURCE_EXCEPTION_DAY_ID. A NULL
        // day id reads as 0 and becomes "0".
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
     * Returns the resource id of the last row whose MAC address equals the argument, null when
     * none matches, and null on an exception.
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
     * Returns the stored type of one resource, or 0 when the resource is missing, its type is NULL
     * or the query fails. deleteResource compares this value with the type it is given before
     * deleting anything.
     */
    public int getUserResourceType(String resourceId) {
        int resourceType = 0;
        try {
            SQLiteDatabase database = this.getReadableDatabase();

            Cursor cursor = database.query("TABLE_USER_RESOURCES", new String[] {"KEY_USER_RESOURCE_ID", "KEY_USER_RESOURCE_TYPE"},
                    "KEY_USER_RESOURCE_ID=?", new String[] { resourceId }, null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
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

    /**
     * This is a SQLITE handler for local database.
     */

    public TokenConfig getResourceUpdateConfig(String resourceId) {
        // Unlike the overload taking a long, this one selects config rows by
        // KEY_RESOURCE_UPDATE_ID, the base64 resource id text written by saveResourceUpdateConfig,
        // and reads the request id from each matching row. The TLVs are loaded inside the loop
        // with that request id, so every matching row costs one more query and the last row's
        // values win. A NULL set time, DESFire or BLE text throws and the method returns null.
        TokenConfig tokenConfig = null;
        try {
            tokenConfig = new TokenConfig();
            // select query
            String[] columns = new String[] {
                    "KEY_RESOURCE_UPDATE_CONFIG_PRIMARY_ID",
                    "FOREIGN_KEY_RESOURCE_UPDATE_REQ_ID",
                    "KEY_RESOURCE_UPDATE_TEST_TOKEN",
                    "KEY_RESOURCE_UPDATE_SET_TIME",
                    "KEY_RESOURCE_UPDATE_SET_TIME_STATUS",
                    "KEY_RESOURCE_UPDATE_DESFIRE_CONFIG",
                    "KEY_RESOURCE_UPDATE_DESFIRE_CONFIG_STATUS",
                    "KEY_RESOURCE_UPDATE_CONFIG",
                    "KEY_RESOURCE_UPDATE_CONFIG_STATUS",
                    "KEY_RESOURCE_UPDATE_BLE_CONFIG",
                    "KEY_RESOURCE_UPDATE_BLE_CONFIG_STATUS",
                    "KEY_RESOURCE_OVERALL_UPDATE_STATUS"};
            long resourceUpdateReqId;
            String testToken;
            String setTime;
            int setTimeStatus;
            String desFireConfig;
            int desFireConfigStatus;
            List<TokenConfig.KeyPart> resourceConfig;
            int resourceConfigStatus;
            String bleConfig;
            int bleConfigStatus;
            String label;

            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query("TABLE_RESOURCE_UPDATE_CONFIG_DATA", columns,
                    "KEY_RESOURCE_UPDATE_ID=?", new String[]{resourceId},
                    null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    resourceUpdateReqId = cursor.getLong(1);
                    testToken = cursor.getString(2);
                    setTime = cursor.getString(3);
                    setTimeStatus = cursor.getInt(4);
                    desFireConfig = cursor.getString(5);
                    desFireConfigStatus = cursor.getInt(6);
                    resourceConfigStatus = cursor.getInt(8);
                    bleConfig = cursor.getString(9);
                    bleConfigStatus = cursor.getInt(10);
                    label = cursor.getString(11);

                    if (testToken != null) {
                        tokenConfig.setResourceId(Util.base64Decode(resourceId));
                        tokenConfig.setRequestId(resourceUpdateReqId);

                        if (testToken.isEmpty() || testToken.equals("null"))
                            tokenConfig.setTestToken(null);
                        else
                            tokenConfig.setTestToken(testToken);

                        if (setTime.isEmpty() || setTime.equals("null"))
                            tokenConfig.setConfigTime(null);
                        else
                            tokenConfig.setConfigTime(setTime);

                        tokenConfig.setConfigTimeStatus(setTimeStatus);

                        if (desFireConfig.isEmpty() || desFireConfig.equals("null"))
                            tokenConfig.setDesfireConfig(null);
                        else
                            tokenConfig.setDesfireConfig(desFireConfig);

                        tokenConfig.setDesfireConfigStatus(desFireConfigStatus);

                        // Loaded with this row's request id; a failure there returns null and only
                        // leaves the resource config null rather than failing this method.
                        resourceConfig = getResourceConfigTlvs(resourceUpdateReqId);
                        tokenConfig.setResourceConfig(resourceConfig);
                        tokenConfig.setResourceConfigStatus(resourceConfigStatus);

                        if (bleConfig.isEmpty() || bleConfig.equals("null"))
                            tokenConfig.setBleConfig((String) null);
                        else
                            tokenConfig.setBleConfig(bleConfig);

                        tokenConfig.setBleConfigStatus(bleConfigStatus);

                        tokenConfig.setKeyLabel(label);
                        tokenConfig.setActive(true);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
            tokenConfig = null;
        }
        return tokenConfig;
    }

    /**
     * Returns the change rows stored for one resource id text as attachments, reversing
     * saveResourceUpdateChange: request id to size, change type to name, old value to MIME type,
     * new value to checksum, overall status to path and the decoded resource id to data. Rows with
     * a NULL change type are skipped; no rows give an empty list and an exception gives null.
     * getUpdateRequests calls it once per request.
     */
    public List<StoredSecret.Attachment> getResourceUpdateChanges(String resourceId) {
        List<StoredSecret.Attachment> resourceUpdateChangesList = null;
        try {
            resourceUpdateChangesList = new ArrayList<>();
            // select query
            String[] columns = new String[] {
                    "KEY_RESOURCE_UPDATE_CHANGES_PRIMARY_ID",
                    "FOREIGN_KEY_RESOURCE_UPDATE_CHANGES_REQ_ID",
                    "KEY_RESOURCE_UPDATE_CHANGE_TYPE",
                    "KEY_RESOURCE_UPDATE_CHANGE_FROM",
                    "KEY_RESOURCE_UPDATE_CHANGE_TO",
                    "KEY_RESOURCE_UPDATE_CHANGES_OVERALL_STATUS"};
            long requestId;
            String changeType;
            String changeFrom;
            String changeTo;
            String status;

            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query("TABLE_RESOURCE_UPDATE_CHANGES", columns,
                    "KEY_RESOURCE_UPDATE_CHANGES_RESOURCE_ID=?", new String[]{resourceId},
                    null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    requestId = cursor.getLong(1);
                    changeType = cursor.getString(2);
                    changeFrom = cursor.getString(3);
                    changeTo = cursor.getString(4);
                    status = cursor.getString(5);

                    if (changeType != null) {
                        StoredSecret.Attachment updateChanges = new StoredSecret.Attachment();
                        updateChanges.setData(Util.base64Decode(resourceId));
                        updateChanges.setSize(requestId);
                        updateChanges.setName(changeType);
                        updateChanges.setMimeType(changeFrom);
                        updateChanges.setChecksum(changeTo);
                        updateChanges.setPath(status);
                        resourceUpdateChangesList.add(updateChanges);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
            resourceUpdateChangesList = null;
        }
        return resourceUpdateChangesList;
    }

    /**
     * Deletes every black list row of the resource regardless of version or delivery status.
     */
    public void deleteBlackList(String resourceId) {
        try {
            String[] selectionArgs = {resourceId};
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("TABLE_RESOURCE_BLACK_LIST", "FOREIGN_KEY_RESOURCE_BLACK_LIST=?", selectionArgs);
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * The configuration rows go first because they reference the installation request's resource
     * id, and with enforcement on the request could not be deleted while they exist. They are
     * removed whatever their status, while the request row is removed only if its status is
     * TESTING. Returns true only when that request row was deleted; an exception is logged and
     * gives false, possibly after the configuration rows are already gone.
     */
    public boolean deleteTestingInstallation(String resourceId) {
        try {
            String[] whereArgs = {resourceId};
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("TABLE_NEW_RESOURCE_CONFIGURATION_DATA", "FOREIGN_KEY_NEW_RESOURCE_CONFIG =?", whereArgs);

            String where = "KEY_INSTALLATION_REQ_RESOURCE_ID =? AND KEY_INSTALLATION_REQ_STATUS =?";
            if (db.delete("TABLE_INSTALLATION_REQ_DETAILS", where, new String[]{resourceId, "TESTING"}) > 0)
                return true;
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
        return false;
    }

    /**
     * Keeps at most ten access log rows per resource. It reads the primary ids for the resource in
     * the order the query returns them, which has no ORDER BY, and deletes every id except the
     * last ten, one statement per id. Example: 13 rows with ids 1 to 13 give a sublist of indices
     * 3 to 12, ids 4 to 13, so ids 1, 2 and 3 are deleted. With ten rows or fewer nothing is
     * deleted.
     */
    public void trimAccessLog(String resourceId) {
        try {
            String[] columns = {"KEY_RESOURCE_ACCESS_LOG_PRIMARY_ID"};
            String selection = "FOREIGN_KEY_RESOURCE_ACCESS_LOG=?";
            String[] selectionArgs = {resourceId};

            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query("TABLE_RESOURCE_ACCESS_LOG", columns, selection, selectionArgs, null, null, null, null);
            List<String> allRows = new ArrayList<>();

            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getString(0) != null)
                        allRows.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            cursor.close();

            if (allRows.size() > 10) {
                // retain last 10 records from the list
                List<String> subList = allRows.subList(allRows.size() - 10, allRows.size());
                // The sublist is a view backed by allRows, so it is copied first; removing from
                // allRows while comparing against its own view would invalidate that view.
                List<String> retainList = new ArrayList<>(subList);
                // After the ten kept ids are removed, allRows holds only the ids to delete;
                // primary ids are distinct, so no kept id is removed twice.
                allRows.removeAll(retainList);

                // now this should contain only those list that need to be deleted.
                for (String accessLogId : allRows) {
                    String[] whereArgs = {resourceId, accessLogId};
                    // Both the resource and the primary id are matched, so each statement deletes
                    // at most one row.
                    db.delete("TABLE_RESOURCE_ACCESS_LOG", "FOREIGN_KEY_RESOURCE_ACCESS_LOG=? AND KEY_RESOURCE_ACCESS_LOG_PRIMARY_ID=?", whereArgs);
                }
            }
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * Same insert-then-update pattern as saveUserRole, for the login flag stored as the text
     * "true" or "false"; getLoginState reads it back with Boolean.parseBoolean.
     */
    public void setLoginState(boolean loginState) {
        try {
            // decide whether to add or update login state info
            SQLiteDatabase db = this.getWritableDatabase();

            // insert or update user attributes
            ContentValues values = new ContentValues();
            values.put("KEY_LOGIN_STATE", String.valueOf(loginState));
            // Inserted with only the login state column, so a new row gets an automatic
            // KEY_USER_ID and a NULL email.
            int status = (int) db.insertWithOnConflict("TABLE_OBLENEX_USER_DATA",null, values, SQLiteDatabase.CONFLICT_IGNORE);

            // if not inserted then update data
            if (status == -1) {
                // No WHERE clause, so the flag is written into every row of the user data table.
                db.update("TABLE_OBLENEX_USER_DATA", values, null, null);
            }
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * The deletes run one by one without a transaction. An exception stops the remaining deletes
     * while earlier ones stay done. Tables that reference TABLE_USER_RESOURCES are cleared before
     * it.
     */
    public void clearAll() {
        // The upper-case names passed without quotes are public constants of this class whose
        // values are the table names. Beyond the resource ordering, the email-keyed tables such as
        // personal data, installation requests, types, locations, schedules, exceptions and
        // accounts are cleared before the user data table, which goes last; configurations precede
        // installation requests, and changes, TLVs and configs precede update requests, which
        // precede locations.
        try {
            // delete user profile and resource data
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("TABLE_USER_RESOURCES_TOKEN", null, null);
            db.delete(TABLE_RESOURCE_MAINTENANCE_DATA, null, null);
            db.delete(TABLE_RESOURCE_PIN_CODE, null, null);
            db.delete(TABLE_RESOURCE_ACCESS_LOG, null, null);
            db.delete(TABLE_DEVICE_INFO, null, null);
            db.delete(TABLE_RESOURCE_BLACK_LIST, null, null);
            db.delete("TABLE_USER_RESOURCES", null, null);
            db.delete("TABLE_USER_PERSONAL_DATA", null, null);
            db.delete("TABLE_NEW_RESOURCE_CONFIGURATION_DATA", null, null);
            db.delete("TABLE_INSTALLATION_REQ_DETAILS", null, null);
            db.delete("TABLE_RESOURCE_TYPE", null, null);
            db.delete("TABLE_RESOURCE_UPDATE_CHANGES", null, null);
            db.delete("TABLE_RESOURCE_CONFIG_TLV", null, null);
            db.delete("TABLE_RESOURCE_UPDATE_CONFIG_DATA", null, null);
            db.delete("TABLE_UPDATE_REQ_DETAILS", null, null);
            db.delete("TABLE_UPDATE_REQ_LOCATION", null, null);
            db.delete("TABLE_RESOURCE_EXCEPTION", null, null);
            db.delete("TABLE_RESOURCE_SCHEDULE", null, null);

            db.delete("TABLE_USER_ACCOUNT", null, null);
            db.delete("TABLE_OBLENEX_USER_DATA", null, null);
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * Update-only: sets the status text on the update request with this id; nothing is inserted
     * for an unknown id.
     */
    public void updateUpdateRequestStatus(long requestId, String status) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            // update data in DB
            ContentValues values = new ContentValues();
            values.put("KEY_UPDATE_REQ_STATUS", status);

            String where = "KEY_UPDATE_REQ_ID=?";
            String[] whereArgs = {String.valueOf(requestId)};
            db.update("TABLE_UPDATE_REQ_DETAILS", values, where, whereArgs);
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * Removes all update-request data in child-to-parent order, configs, changes and TLVs first,
     * then requests, then locations, so no delete removes a parent while rows still point at it.
     */
    public void clearResourceUpdates() {
        try {
            // delete resource update data
            SQLiteDatabase db = this.getWritableDatabase();

            db.delete("TABLE_RESOURCE_UPDATE_CONFIG_DATA", null, null);
            db.delete("TABLE_RESOURCE_UPDATE_CHANGES", null, null);
            db.delete("TABLE_RESOURCE_CONFIG_TLV", null, null);
            db.delete("TABLE_UPDATE_REQ_DETAILS", null, null);
            db.delete("TABLE_UPDATE_REQ_LOCATION", null, null);
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * Collects the content of every pin code row of the resource whose plain delivery status is
     * NOT_DELIVERED into one ItemGroup: contents go to values, the resource id to reference and
     * the version of the last row read to summary. No matching rows still give a group with an
     * empty list and a null summary; an exception gives null.
     */
    public ItemGroup getPendingPinCode(String resourceId) {
        ItemGroup itemGroup = null;
        try {
            itemGroup = new ItemGroup();
            String[] columns = {"KEY_RESOURCE_PIN_CODE_CONTENT", "KEY_RESOURCE_PIN_CODE_VERSION"};
            String selection = "FOREIGN_KEY_RESOURCE_PIN_CODE=? AND KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS=?";
            String[] selectionArgs = {resourceId, "NOT_DELIVERED"};

            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query("TABLE_RESOURCE_PIN_CODE", columns, selection, selectionArgs, null, null, null, null);

            String version = null;
            List<String> values = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getString(0) != null) {
                        values.add(cursor.getString(0));
                        version = cursor.getString(1);
                    }
                } while (cursor.moveToNext());
            }
            itemGroup.setReference(resourceId);
            itemGroup.setValues(values);
            itemGroup.setSummary(version);
            cursor.close();
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
            itemGroup = null;
        }
        return itemGroup;
    }

    /**
     * Returns all access log rows of the resource as CardSettings: the integer access date goes to
     * timeout, the status to retries, the error reason to interval and the maintenance-failed
     * flag, stored as 1 or 0 by saveResourceAccessLog, to enabled. The label comes from the
     * argument; no rows give an empty list and an exception gives null.
     */
    public List<CardSettings> getAccessLogs(String resourceId) {
        List<CardSettings> accessLogList = null;
        try {
            accessLogList = new ArrayList<>();
            String[] columns = {"KEY_RESOURCE_ACCESS_LOG_PRIMARY_ID", "KEY_RESOURCE_ACCESS_DATE_INT", "KEY_RESOURCE_ACCESS_STATUS_INT", "KEY_RESOURCE_ACCESS_ERROR_REASON", "KEY_RESOURCE_ACCESS_IS_MAINTENANCE_FAILED", "FOREIGN_KEY_RESOURCE_ACCESS_LOG"};
            String selection = "FOREIGN_KEY_RESOURCE_ACCESS_LOG=?";
            String[] selectionArgs = {resourceId};

            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query("TABLE_RESOURCE_ACCESS_LOG", columns, selection, selectionArgs, null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getString(0) != null) {
                        CardSettings accessLog = new CardSettings();
                        accessLog.setLabel(resourceId);
                        accessLog.setTimeout(cursor.getLong(1));
                        accessLog.setRetries(cursor.getInt(2));
                        accessLog.setInterval(cursor.getInt(3));
                        accessLog.setEnabled(cursor.getInt(4) != 0);
                        accessLogList.add(accessLog);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
            accessLogList = null;
        }

        return accessLogList;
    }

    /**
     * Returns the account id of the last account row whose role equals the argument, or 0 when
     * none matches or the query fails; it does not filter on the user email.
     */
    public int getUserAccountId(String role) {
        int userAccountId = 0;
        try {
            String[] columns = {"KEY_USER_ACCOUNT_ID"};
            String selection = "KEY_USER_ACCOUNT_ROLE=?";
            String[] selectionArgs = {role};

            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query("TABLE_USER_ACCOUNT", columns, selection, selectionArgs, null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getString(0) != null) {
                        userAccountId = cursor.getInt(0);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
            userAccountId = 0;
        }
        return userAccountId;
    }

    /**
     * Saves the email together with the token JSON. KEY_USER_EMAIL is UNIQUE, so saving an email
     * already stored makes the ignored insert return -1 and the values then overwrite that email's
     * row; a new email gets its own row. Errors are only logged.
     */
    public void saveUserEmailAndToken(String userEmail, String authToken) {
        try {
            // decide whether to add or update token
            SQLiteDatabase db = this.getWritableDatabase();

            // insert or update user details
            ContentValues values = new ContentValues();
            values.put("KEY_USER_EMAIL", userEmail);
            values.put("KEY_AUTH_TOKEN_JSON", authToken);
            // Returns the new rowid, or -1 when the email already exists and the insert is
            // ignored.
            int status = (int) db.insertWithOnConflict("TABLE_OBLENEX_USER_DATA",null, values, SQLiteDatabase.CONFLICT_IGNORE);

            // if not inserted then update data
            if (status == -1) {
                String whereClause = "KEY_USER_EMAIL=?";
                String[] whereArgs = {userEmail};
                db.update("TABLE_OBLENEX_USER_DATA", values, whereClause, whereArgs);
            }
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * One ItemGroup per pin code row whose plain status is NOT_DELIVERED and whose _TO_RESOURCE
     * status is FAILED, each holding a single content value, its version as summary and the
     * resource id as reference. No rows give an empty list and an exception gives null.
     */
    public List<ItemGroup> getUndeliveredPinCodes(String resourceId) {
        List<ItemGroup> pinCodeArray = null;
        try {
            pinCodeArray = new ArrayList<>();
            String[] columns = {"KEY_RESOURCE_PIN_CODE_PRIMARY_ID","KEY_RESOURCE_PIN_CODE_VERSION","KEY_RESOURCE_PIN_CODE_CONTENT"};
            String selection = "FOREIGN_KEY_RESOURCE_PIN_CODE=? AND KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS=? AND KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS_TO_RESOURCE=?";
            String[] selectionArgs = {resourceId, "NOT_DELIVERED","FAILED"};

            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query("TABLE_RESOURCE_PIN_CODE", columns, selection, selectionArgs, null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getString(0) != null) {
                        ItemGroup itemGroup = new ItemGroup();
                        List<String> values = new ArrayList<>();
                        values.add(cursor.getString(2));
                        itemGroup.setValues(values);
                        itemGroup.setSummary(cursor.getString(1));
                        itemGroup.setReference(resourceId);
                        pinCodeArray.add(itemGroup);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
            pinCodeArray = null;
        }

        return pinCodeArray;
    }

    /**
     * Writes seven profile fields, names, address and phone, and leaves email, role, account and
     * support columns untouched. With no WHERE clause every personal data row is updated, and
     * nothing is inserted when the table is empty.
     */
    public void updatePersonalData(UserProfile profile) {
        try {
            // update user personal data
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("KEY_USER_PERSONAL_DATA_FIRST_NAME", profile.getFirstName());
            values.put("KEY_USER_PERSONAL_DATA_LAST_NAME", profile.getLastName());
            values.put("KEY_USER_PERSONAL_DATA_STREET_ADDRESS", profile.getStreet());
            values.put("KEY_USER_PERSONAL_DATA_ZIP_CODE", profile.getZipcode());
            values.put("KEY_USER_PERSONAL_DATA_CITY_NAME", profile.getCity());
            values.put("KEY_USER_PERSONAL_DATA_COUNTRY_NAME", profile.getCountry());
            values.put("KEY_USER_PERSONAL_DATA_PHONE_NUMBER", profile.getPhone());
            db.update("TABLE_USER_PERSONAL_DATA", values, null, null);
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * One ResourceSummary per black list row whose _TO_RESOURCE status is NOT_DELIVERED, sorted by
     * the version column ascending; each holds a single content item, the version as title and the
     * resource receipt as detail. No rows give an empty list and an exception gives null.
     */
    public List<ResourceSummary> getUndeliveredBlackList(String resourceId) {
        List<ResourceSummary> blackList = null;
        try {
            blackList = new ArrayList<>();
            String[] columns = {"KEY_RESOURCE_BLACK_LIST_PRIMARY_ID","KEY_RESOURCE_BLACK_LIST_VERSION","KEY_RESOURCE_BLACK_LIST_CONTENT","KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_RECEIPT_FROM_RESOURCE"};
            String selection = "FOREIGN_KEY_RESOURCE_BLACK_LIST=? AND KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_STATUS_TO_RESOURCE=?";
            String[] selectionArgs = {resourceId, "NOT_DELIVERED"};
            String orderBy = "KEY_RESOURCE_BLACK_LIST_VERSION ASC";

            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query("TABLE_RESOURCE_BLACK_LIST", columns, selection, selectionArgs, null, null, orderBy, null);

            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getString(0) != null) {
                        ResourceSummary summary = new ResourceSummary();
                        List<String> items = new ArrayList<>();

                        summary.setCode(resourceId);
                        items.add(cursor.getString(2));
                        summary.setItems(items);
                        summary.setTitle(cursor.getString(1));
                        summary.setDetail(cursor.getString(3));
                        blackList.add(summary);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
            blackList = null;
        }
        return blackList;
    }

    /**
     * Deletes every resource type row of every user.
     */
    public void clearResourceTypes() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("TABLE_RESOURCE_TYPE", null, null);
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
    }


    /**
     * Clears update data except entries marked TESTING: configs, changes and requests whose status
     * is not TESTING are removed, while all TLV rows are removed. In SQL a NULL status makes the
     * != test NULL rather than true, so rows with a NULL status are kept too. Locations are not
     * touched.
     */
    public void clearUpdateData(){
        try {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();

            sqLiteDatabase.delete("TABLE_RESOURCE_UPDATE_CONFIG_DATA", "KEY_RESOURCE_OVERALL_UPDATE_STATUS != ?",
                    new String[] {"TESTING"});
            sqLiteDatabase.delete("TABLE_RESOURCE_UPDATE_CHANGES", "KEY_RESOURCE_UPDATE_CHANGES_OVERALL_STATUS != ?",
                    new String[] {"TESTING"});
            sqLiteDatabase.delete("TABLE_RESOURCE_CONFIG_TLV", null, null);
            sqLiteDatabase.delete("TABLE_UPDATE_REQ_DETAILS", "KEY_UPDATE_REQ_STATUS != ?",
                    new String[] {"TESTING"});
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }

    }

    /**
     * Like getUndeliveredPinCodes, but filters only on the _TO_RESOURCE status being NOT_DELIVERED
     * and ignores the plain status. Returns an empty list when nothing matches and null on an
     * exception.
     */
    public List<ItemGroup> getPinCodes(String resourceId){
        try {
            List<ItemGroup> pinCodeList = new ArrayList<>();

            SQLiteDatabase db = this.getReadableDatabase();

            String[] projection = {
                    "KEY_RESOURCE_PIN_CODE_PRIMARY_ID",
                    "KEY_RESOURCE_PIN_CODE_VERSION",
                    "KEY_RESOURCE_PIN_CODE_CONTENT"
            };

            Cursor cursor = db.query(
                    "TABLE_RESOURCE_PIN_CODE",   // The table to query
                    projection,             // The columns to return
                    "FOREIGN_KEY_RESOURCE_PIN_CODE=? AND " +
                            "KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS_TO_RESOURCE=?",//Status
                    new String[]{resourceId, "NOT_DELIVERED"},
                    null,
                    null,
                    null,
                    null
            );

            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getString(0) != null){
                        ItemGroup pincodes = new ItemGroup();
                        List<String> codeList = new ArrayList<>();
                        codeList.add(cursor.getString(2));
                        pincodes.setValues(codeList);
                        pincodes.setSummary(cursor.getString(1));
                        pincodes.setReference(resourceId);
                        pinCodeList.add(pincodes);
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();

            return pinCodeList;
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
        return null;
    }

    /**
     * Removes every pin code row of the resource carrying this version, whatever its content or
     * status.
     */
    public void deletePinCode(String resourceId, String version){
        try {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();

            String selection = "FOREIGN_KEY_RESOURCE_PIN_CODE=? AND " +
                    "KEY_RESOURCE_PIN_CODE_VERSION=?";
            String[] selectionArgs = { resourceId, version };

            // Issue SQL statement.
            sqLiteDatabase.delete("TABLE_RESOURCE_PIN_CODE", selection, selectionArgs);
        } catch (Exception e){
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * Tries an update keyed on owner email plus resource id and inserts only when no row matched.
     * Because KEY_USER_RESOURCE_ID is UNIQUE, a resource already stored under another owner makes
     * the update match nothing and the insert get ignored, so that row stays as it was. The owner
     * must be a stored user email for the insert to satisfy the foreign key. The pending-update
     * column is not written, so it keeps its value on update and is NULL on insert.
     */
    public void saveUserResource(String username,
                           DbResource resource){
        try {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();

            ContentValues contentValues = new ContentValues();
            contentValues.put("FOREIGN_KEY_USER_RESOURCE", username);
            contentValues.put("KEY_USER_RESOURCE_ID", resource.getResourceIdText());
            contentValues.put("KEY_USER_RESOURCE_SERIAL_NUMBER", resource.getSerialNumber());
            contentValues.put("KEY_USER_RESOURCE_MAC_ADDRESS", resource.getMacAddress());
            contentValues.put("KEY_USER_RESOURCE_DESCRIPTION", resource.getDescription());
            contentValues.put("KEY_USER_RESOURCE_ADDITIONAL_INFO", resource.getAdditionalInfo());
            contentValues.put("KEY_USER_RESOURCE_REAL_ADDRESS", resource.getAddress());
            contentValues.put("KEY_USER_RESOURCE_LOCATION_NAME", resource.getReference());
            contentValues.put("KEY_USER_RESOURCE_FLOOR_INFORMATION", resource.getTag());
            contentValues.put("KEY_USER_RESOURCE_DOOR_ID", resource.getOwner());
            contentValues.put("KEY_USER_RESOURCE_KEY_PROVIDER", resource.getKeyProvider());
            contentValues.put("KEY_USER_RESOURCE_LATITUDE", resource.getLatitude());
            contentValues.put("KEY_USER_RESOURCE_LONGITUDE", resource.getLongitude());
            // A boolean is stored as 1 or 0, which the readers turn back into the flag with
            // getInt(...) != 0.
            contentValues.put("KEY_USER_RESOURCE_SOFT_TOKEN", resource.isSoftToken());
            contentValues.put("KEY_USER_RESOURCE_TYPE", resource.getResourceType());
            contentValues.put("KEY_USER_RESOURCE_RESERVATION_STATUS", resource.getReservationStatus());
            contentValues.put("KEY_USER_RESOURCE_RESERVATION_RELEASING_TIME", resource.getModel());
            contentValues.put("KEY_RESOURCE_RESERVATION_OPERATION_MODE", resource.getAlias());
            contentValues.put("KEY_USER_RESOURCE_ACCOUNT_ID", resource.getAccountId());
            contentValues.put("KEY_USER_RESOURCE_ACCOUNT_NAME", resource.getAccountName());
            contentValues.put("KEY_USER_RESOURCE_SUPPORT_EMAIL", resource.getSupportEmail());
            contentValues.put("KEY_USER_RESOURCE_SUPPORT_NUMBER", resource.getSupportNumber());
            contentValues.put("KEY_USER_RESOURCE_LOCATION_ID", resource.getLocationId());

            String selection = "FOREIGN_KEY_USER_RESOURCE=? AND " +
                    "KEY_USER_RESOURCE_ID=?";
            String[] selectionArgs = { username, resource.getResourceIdText() };

            int count = sqLiteDatabase.update(
                    "TABLE_USER_RESOURCES", //Table
                    contentValues, //Content
                    selection, //Condition
                    selectionArgs); //values

            if (count == 0){
                // Reached when no row belongs to this owner; a UNIQUE clash on the resource id
                // turns the insert into a no-op instead of an error.
                sqLiteDatabase.insertWithOnConflict("TABLE_USER_RESOURCES", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
            }
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * Update-only: sets the delivery status of the device info row matching all five identity
     * values from the record, where serial maps to the resource id, label to serial number, owner
     * to MAC address, address to firmware and type to build hash. A row saved with a different
     * build hash does not match and is left unchanged.
     */
    public void updateDeviceInfoStatus(AssetRecord info, String status){
        try {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();

            ContentValues contentValues = new ContentValues();
            contentValues.put("FOREIGN_KEY_DEVICE_INFO", info.getSerial());
            contentValues.put("KEY_DEVICE_INFO_DELIVERY_STATUS", status);

            String selection = "FOREIGN_KEY_DEVICE_INFO=? AND " +
                    "KEY_DEVICE_INFO_SERIAL_NUMBER=? AND " +
                    "KEY_DEVICE_INFO_MAC_ADDRESS=? AND " +
                    "KEY_DEVICE_INFO_FIRMWARE_INFO=? AND " +
                    "KEY_DEVICE_INFO_BUILD_HASH=?";
            // Argument order follows the selection: resource id, serial number, MAC address,
            // firmware, build hash.
            String[] selectionArgs = { info.getSerial(), info.getLabel(), info.getOwner(),
                    info.getAddress(), info.getType() };

            sqLiteDatabase.update(
                    "TABLE_DEVICE_INFO", //Table
                    contentValues, //Content
                    selection, //Condition
                    selectionArgs); //values
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * Deletes only event logs of the resource already marked DELIVERED; rows with any other status
     * are kept.
     */
    public void deleteMaintenanceData(String resourceId){
        try {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();

            String selection = "FOREIGN_KEY_RESOURCE_MAINTENANCE_DATA=? AND " +
                    "KEY_RESOURCE_EVENT_LOG_DELIVERY_STATUS=?";
            String[] selectionArgs = { resourceId, "DELIVERED" };

            // Issue SQL statement.
            sqLiteDatabase.delete("TABLE_RESOURCE_MAINTENANCE_DATA", selection, selectionArgs);
        } catch (Exception e){
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * Gathers every black list content of the resource whose plain delivery status is
     * NOT_DELIVERED into one ResourceSummary; the version and the resource receipt come from the
     * last row read, so with mixed versions the title is whichever version was read last. No
     * matches still give a summary with an empty list; an exception gives null.
     */
    public ResourceSummary getBlackList(String resourceId){
        try {
            ResourceSummary blackList = new ResourceSummary();

            SQLiteDatabase db = this.getReadableDatabase();

            List<String> blackListCodes = new ArrayList<>();

            String[] projection = {
                    "KEY_RESOURCE_BLACK_LIST_CONTENT",
                    "KEY_RESOURCE_BLACK_LIST_VERSION",
                    "KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_RECEIPT_FROM_RESOURCE"

            };

            Cursor cursor = db.query(
                    "TABLE_RESOURCE_BLACK_LIST",   // The table to query
                    projection,             // The columns to return
                    "FOREIGN_KEY_RESOURCE_BLACK_LIST=? AND " +
                            "KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_STATUS=?",//Status
                    new String[]{resourceId, "NOT_DELIVERED"},
                    null,
                    null,
                    null,
                    null
            );
            String version = null;
            String revocationNumber = null;
            // Each matching row overwrites version and receipt, so only the contents accumulate
            // across rows.
            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getString(0) != null){
                        blackListCodes.add(cursor.getString(0));
                        version = cursor.getString(1);
                        revocationNumber = cursor.getString(2);
                    }
                } while (cursor.moveToNext());
            }
            blackList.setCode(resourceId);
            blackList.setItems(blackListCodes);
            blackList.setTitle(version);
            blackList.setDetail(revocationNumber);

            cursor.close();

            return blackList;
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }

        return null;
    }

    /**
     * Returns the resource's maintenance rows in ascending primary id order, which is insertion
     * order, as EventLog objects; rows with a NULL event log are skipped and a NULL sending time
     * reads as 0. An exception returns null.
     */
    public List<EventLog> getEventLogs(String resourceId){
        try {
            List<EventLog> logs = new ArrayList<>();

            SQLiteDatabase db = this.getReadableDatabase();

            String[] projection = {
                    "KEY_RESOURCE_EVENT_LOG",
                    "KEY_RESOURCE_SERIAL_NUMBER",
                    "KEY_RESOURCE_BATTERY_LEVEL",
                    "KEY_RESOURCE_ALARM",
                    "KEY_RESOURCE_EVENT_LOG_DELIVERY_STATUS",
                    "KEY_RESOURCE_EVENT_LOG_SERVER_ERROR_RESPONSE",
                    "KEY_RESOURCE_EVENT_LOG_SENDING_TIME"
            };

            // How you want the results sorted in the resulting Cursor
            String sortOrder = "KEY_RESOURCE_MAINTENANCE_DATA_PRIMARY_ID ASC";

            Cursor cursor = db.query(
                    "TABLE_RESOURCE_MAINTENANCE_DATA",   // The table to query
                    projection,             // The columns to return
                    "FOREIGN_KEY_RESOURCE_MAINTENANCE_DATA=?",
                    new String[]{resourceId},
                    null,
                    null,
                    sortOrder,
                    null
            );

            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getString(0) != null){
                        EventLog log = new EventLog();
                        log.setResourceId(resourceId);
                        log.setData(cursor.getString(0)); // data
                        log.setSerialNr(cursor.getString(1));
                        log.setBatteryLevel(cursor.getString(2));
                        log.setAlarm(cursor.getString(3));
                        log.setDeliveryStatus(cursor.getString(4)); //status
                        log.setServerErrorCode(cursor.getString(5));
                        log.setTimestamp(cursor.getLong(6));
                        logs.add(log);
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();

            return logs;
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
        return null;
    }

    /**
     * For each item of the summary, writes one row with the resource id, the item, the version,
     * the receipt and the plain delivery status. Rows are identified by resource id, content and
     * version: a matching row is updated, otherwise a new one is inserted. Nothing is written when
     * the table is missing, and an exception partway leaves the earlier items stored.
     */
    public void saveBlackList(ResourceSummary blackList, String deliveryStatus){
        try {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();

            if (hasTable("TABLE_RESOURCE_BLACK_LIST")){
                // One ContentValues is reused across items; this works because every key is put
                // again on each pass, so any new column must also be set inside the loop.
                ContentValues contentValues = new ContentValues();
                for (String revoke : blackList.getItems()){
                    contentValues.put("FOREIGN_KEY_RESOURCE_BLACK_LIST", blackList.getCode());
                    contentValues.put("KEY_RESOURCE_BLACK_LIST_CONTENT", revoke);
                    contentValues.put("KEY_RESOURCE_BLACK_LIST_VERSION", blackList.getTitle());
                    contentValues.put("KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_STATUS", deliveryStatus);
                    contentValues.put("KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_RECEIPT_FROM_RESOURCE", blackList.getDetail());

                    String selection = "FOREIGN_KEY_RESOURCE_BLACK_LIST=? AND " +
                            "KEY_RESOURCE_BLACK_LIST_CONTENT=? AND " +
                            "KEY_RESOURCE_BLACK_LIST_VERSION=?";
                    String[] selectionArgs = { blackList.getCode(), revoke, blackList.getTitle() };

                    long count = sqLiteDatabase.update(
                            "TABLE_RESOURCE_BLACK_LIST", //Table
                            contentValues, //Content
                            selection, //Condition
                            selectionArgs); //values

                    if (count == 0){
                        sqLiteDatabase.insertWithOnConflict("TABLE_RESOURCE_BLACK_LIST", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
                    }
                }
            }
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * One ItemGroup per pin code row whose plain status is NOT_DELIVERED while its _TO_RESOURCE
     * status is DELIVERED; no rows give an empty list and an exception gives null.
     */
    public List<ItemGroup> getDeliveredPinCodes(String resourceId){
        try {
            List<ItemGroup> pinCodeList = new ArrayList<>();

            SQLiteDatabase db = this.getReadableDatabase();

            String[] projection = {
                    "KEY_RESOURCE_PIN_CODE_PRIMARY_ID",
                    "KEY_RESOURCE_PIN_CODE_VERSION",
                    "KEY_RESOURCE_PIN_CODE_CONTENT"
            };

            Cursor cursor = db.query(
                    "TABLE_RESOURCE_PIN_CODE",   // The table to query
                    projection,             // The columns to return
                    "FOREIGN_KEY_RESOURCE_PIN_CODE=? AND " +
                            "KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS=? AND "+
                            "KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS_TO_RESOURCE=?",//Status
                    new String[]{resourceId, "NOT_DELIVERED", "DELIVERED"},
                    null,
                    null,
                    null,
                    null
            );

            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getString(0) != null){
                        ItemGroup pincodes = new ItemGroup();
                        List<String> codeList = new ArrayList<>();
                        codeList.add(cursor.getString(2));
                        pincodes.setValues(codeList);
                        pincodes.setSummary(cursor.getString(1));
                        pincodes.setReference(resourceId);
                        pinCodeList.add(pincodes);
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();

            return pinCodeList;
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
        return null;
    }

    /**
     * Sets the receipt and the _TO_RESOURCE status on every row of the resource with this version,
     * so all contents of one black list version change together. Update-only; nothing is inserted
     * when no row matches.
     */
    public void updateBlackListDeliveryStatus(ResourceSummary result, String deliveryStatus){
        try {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();

            ContentValues contentValues = new ContentValues();
            contentValues.put("FOREIGN_KEY_RESOURCE_BLACK_LIST", result.getCode());
            contentValues.put("KEY_RESOURCE_BLACK_LIST_VERSION", result.getTitle());
            contentValues.put("KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_RECEIPT_FROM_RESOURCE", result.getDetail());
            contentValues.put("KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_STATUS_TO_RESOURCE", deliveryStatus);

            String selection = "FOREIGN_KEY_RESOURCE_BLACK_LIST=? AND " +
                    "KEY_RESOURCE_BLACK_LIST_VERSION=?";
            String[] selectionArgs = { result.getCode(), result.getTitle() };

            sqLiteDatabase.update(
                    "TABLE_RESOURCE_BLACK_LIST", //Table
                    contentValues, //Content
                    selection, //Condition
                    selectionArgs); //values
        } catch (Exception e){
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * Returns every stored account row, of any user email, as AccountInfo; rows with a NULL
     * account id are skipped, an empty table gives an empty list and an exception gives null.
     */
    public List<AccountInfo> getUserAccounts(){
        try {
            List<AccountInfo> accountList = new ArrayList<>();

            SQLiteDatabase db = this.getReadableDatabase();

            String[] projection = {
                    "KEY_USER_ACCOUNT_ID",
                    "KEY_USER_ACCOUNT_NAME",
                    "KEY_USER_ACCOUNT_COUNTRY",
                    "KEY_USER_ACCOUNT_CITY",
                    "KEY_USER_ACCOUNT_STREET_ADDRESS",
                    "KEY_USER_ACCOUNT_ZIP_CODE",
                    "KEY_USER_ACCOUNT_SUPPORT_EMAIL",
                    "KEY_USER_ACCOUNT_SUPPORT_NUMBER",
                    "KEY_USER_ACCOUNT_ROLE"
            };

            Cursor cursor = db.query(
                    "TABLE_USER_ACCOUNT",   // The table to query
                    projection,             // The columns to return
                    null,
                    null,
                    null,
                    null,
                    null,
                    null
            );

            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getString(0) != null){
                        AccountInfo acc = new AccountInfo();
                        acc.setAccountId(cursor.getInt(0));
                        acc.setAccountName(cursor.getString(1));
                        acc.setCountry(cursor.getString(2));
                        acc.setCity(cursor.getString(3));
                        acc.setStreet(cursor.getString(4));
                        acc.setZipcode(cursor.getString(5));
                        acc.setSupportEmail(cursor.getString(6));
                        acc.setSupportNumber(cursor.getString(7));
                        acc.setRole(cursor.getString(8));
                        accountList.add(acc);
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();

            return accountList;
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
        return null;
    }

    /**
     * Returns device info rows of the resource whose delivery status is NOT_DELIVERED, mapped the
     * way saveDeviceInfo writes them: serial number to label, MAC to owner, build hash to type,
     * firmware to address and protocol version to status, with the resource id as serial. No rows
     * give an empty list and an exception gives null.
     */
    public List<AssetRecord> getDeviceInfos(String resourceId){
        try {
            List<AssetRecord> infoList = new ArrayList<>();

            SQLiteDatabase db = this.getReadableDatabase();

            String[] projection = {
                    "KEY_DEVICE_INFO_PRIMARY_ID",
                    "KEY_DEVICE_INFO_SERIAL_NUMBER",
                    "KEY_DEVICE_INFO_MAC_ADDRESS",
                    "KEY_DEVICE_INFO_BUILD_HASH",
                    "KEY_DEVICE_INFO_FIRMWARE_INFO",
                    "KEY_DEVICE_INFO_PROTOCOL_VERSION"
            };

            Cursor cursor = db.query(
                    "TABLE_DEVICE_INFO",   // The table to query
                    projection,             // The columns to return
                    "FOREIGN_KEY_DEVICE_INFO=? AND " +
                            "KEY_DEVICE_INFO_DELIVERY_STATUS=?",
                    new String[]{resourceId, "NOT_DELIVERED"},
                    null,
                    null,
                    null,
                    null
            );

            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getString(0) != null){
                        AssetRecord info = new AssetRecord();
                        info.setSerial(resourceId);
                        info.setLabel(cursor.getString(1));
                        info.setOwner(cursor.getString(2));
                        info.setType(cursor.getString(3));
                        info.setAddress(cursor.getString(4));
                        info.setStatus(cursor.getString(5));
                        infoList.add(info);
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();

            return infoList;
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
        return null;
    }

    /**
     * Writes one pin code row per value with the plain delivery status, reusing one ContentValues
     * with every key put again per value. Nothing is written when the table is missing, and an
     * exception partway leaves earlier values stored.
     */
    public void savePinCodes(ItemGroup pinCodes, String deliveryStatus){
        try {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();

            if (hasTable("TABLE_RESOURCE_PIN_CODE")){
                ContentValues contentValues = new ContentValues();
                for (String codes : pinCodes.getValues()){
                    contentValues.put("FOREIGN_KEY_RESOURCE_PIN_CODE", pinCodes.getReference());
                    contentValues.put("KEY_RESOURCE_PIN_CODE_CONTENT", codes);
                    contentValues.put("KEY_RESOURCE_PIN_CODE_VERSION", pinCodes.getSummary());
                    contentValues.put("KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS", deliveryStatus);

                    // The cast keeps -1 for an ignored insert; only then is the row with this
                    // resource, version and content updated instead.
                    if ((int) sqLiteDatabase.insertWithOnConflict("TABLE_RESOURCE_PIN_CODE", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE) == -1){
                        String selection = "FOREIGN_KEY_RESOURCE_PIN_CODE=? AND KEY_RESOURCE_PIN_CODE_VERSION=? AND KEY_RESOURCE_PIN_CODE_CONTENT=?";
                        String[] selectionArgs = { pinCodes.getReference(), pinCodes.getSummary(), codes };

                        sqLiteDatabase.update(
                                "TABLE_RESOURCE_PIN_CODE", //Table
                                contentValues, //Content
                                selection, //Condition
                                selectionArgs); //values
                    }
                }
            }
        } catch (Exception e){
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * Sets the _TO_RESOURCE status on every pin code row of the resource with this version;
     * update-only, so an unknown version changes nothing.
     */
    public void updatePinCodeDeliveryStatus(ItemGroup result, String deliveryStatus){
        try {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();

            ContentValues contentValues = new ContentValues();
            contentValues.put("FOREIGN_KEY_RESOURCE_PIN_CODE", result.getReference());
            contentValues.put("KEY_RESOURCE_PIN_CODE_VERSION", result.getSummary());
            contentValues.put("KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS_TO_RESOURCE", deliveryStatus);

            String selection = "FOREIGN_KEY_RESOURCE_PIN_CODE=? AND " +
                    "KEY_RESOURCE_PIN_CODE_VERSION=?";
            String[] selectionArgs = { result.getReference(), result.getSummary() };

            sqLiteDatabase.update(
                    "TABLE_RESOURCE_PIN_CODE", //Table
                    contentValues, //Content
                    selection, //Condition
                    selectionArgs); //values
        } catch (Exception e){
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
    }


    /**
     * Selects only the newest access log row of the resource by ordering primary ids descending
     * with LIMIT 1, so the loop runs at most once. Timeout, retries and interval carry the access
     * date, status and error reason; the maintenance flag is not read. No row gives an empty
     * CardSettings and an exception gives null.
     */
    public CardSettings getResourceAccessLog(String code) {
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            CardSettings accessLog = new CardSettings();
            // This query selects the latest resource access log for a specific resource
            Cursor cursor = db.rawQuery("SELECT KEY_RESOURCE_ACCESS_LOG_PRIMARY_ID, KEY_RESOURCE_ACCESS_DATE_INT, KEY_RESOURCE_ACCESS_STATUS_INT, KEY_RESOURCE_ACCESS_ERROR_REASON, FOREIGN_KEY_RESOURCE_ACCESS_LOG" +
                    " FROM TABLE_RESOURCE_ACCESS_LOG" +
                    " WHERE FOREIGN_KEY_RESOURCE_ACCESS_LOG = ?" +
                    " ORDER BY KEY_RESOURCE_ACCESS_LOG_PRIMARY_ID DESC "
                    + " LIMIT 1" + " ", new String[]{code});
            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getString(0) != null)
                    {
                        accessLog.setLabel(code);
                        accessLog.setTimeout(cursor.getLong(1));
                        accessLog.setRetries(cursor.getInt(2));
                        accessLog.setInterval(cursor.getInt(3));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            return accessLog;
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Returns black list rows of the resource whose plain status is NOT_DELIVERED and whose
     * _TO_RESOURCE status is DELIVERED, sorted by version, one ResourceSummary per row. A missing
     * table gives an empty list and an exception gives null.
     */
    public List<ResourceSummary> getResourceBlackList(String code) {
        try {
            List<ResourceSummary> resources = new ArrayList<ResourceSummary>();
            SQLiteDatabase db = this.getReadableDatabase();
            if (hasTable("TABLE_RESOURCE_BLACK_LIST")) {
                Cursor cursor = db.query("TABLE_RESOURCE_BLACK_LIST",
                        new String[]{"KEY_RESOURCE_BLACK_LIST_PRIMARY_ID", "KEY_RESOURCE_BLACK_LIST_VERSION", "KEY_RESOURCE_BLACK_LIST_CONTENT", "KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_RECEIPT_FROM_RESOURCE"},
                        "FOREIGN_KEY_RESOURCE_BLACK_LIST" + "=?"
                                + " AND " + "KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_STATUS" + "=?"
                                + " AND " + "KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_STATUS_TO_RESOURCE" + " =?",
                        new String[]{code, "NOT_DELIVERED", "DELIVERED"}, null, null, "KEY_RESOURCE_BLACK_LIST_VERSION" + " ASC", null);
                if (cursor.moveToFirst()) {
                    do {
                        if (cursor.getString(0) != null) {
                            ResourceSummary resource = new ResourceSummary();
                            List<String> items = new ArrayList<String>();
                            resource.setCode(code);
                            items.add(cursor.getString(2));
                            resource.setItems(items);
                            resource.setTitle(cursor.getString(1));
                            resource.setDetail(cursor.getString(3));

                            resources.add(resource);
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            return resources;
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Saves one token of a resource with the mapping loadResourceTokens and getUserResourceTokens
     * reverse: value to the resource key, owner to MAC, base64 payload to token, issuer to
     * not-before, label to not-after, expiresIn to schedule id and retries to exception group id.
     * A row with the same resource id and token text is updated, otherwise a new row is inserted,
     * so a token saved twice stays one row.
     */
    public void saveUserResourceToken(AuthToken resourceToken) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("FOREIGN_KEY_USER_RESOURCE_TOKEN", resourceToken.getValue());
            values.put("KEY_USER_RESOURCE_TOKEN_MAC_ADDRESS", resourceToken.getOwner());
            values.put("KEY_USER_RESOURCE_TOKEN", Util.toBase64String(resourceToken.getPayload()));
            values.put("KEY_USER_RESOURCE_TOKEN_NOT_BEFORE", resourceToken.getIssuer());
            values.put("KEY_USER_RESOURCE_TOKEN_NOT_AFTER", resourceToken.getLabel());
            values.put("KEY_USER_RESOURCE_TOKEN_SCHEDULE_ID", resourceToken.getExpiresIn());
            values.put("KEY_USER_RESOURCE_TOKEN_EXCEPTION_GROUP_ID", resourceToken.getRetries());
            // The payload is encoded once for the values and again for the match, so both use the
            // same base64 text.
            int count = db.update("TABLE_USER_RESOURCES_TOKEN", values, "FOREIGN_KEY_USER_RESOURCE_TOKEN" + "=?" + " AND " + "KEY_USER_RESOURCE_TOKEN" + "=?", new String[]{resourceToken.getValue(), Util.toBase64String(resourceToken.getPayload())});
            if (count == 0) {
                db.insertWithOnConflict("TABLE_USER_RESOURCES_TOKEN", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * Deletes every black list row of the resource with this version, whatever its content or
     * status.
     */
    public void deleteResourceBlackList(String code, String version) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("TABLE_RESOURCE_BLACK_LIST", "FOREIGN_KEY_RESOURCE_BLACK_LIST" + "=?" + " AND " + "KEY_RESOURCE_BLACK_LIST_VERSION" + "=?", new String[]{code, version});
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * Deletes all tokens stored for the resource.
     */
    public void deleteUserResourceToken(String code) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("TABLE_USER_RESOURCES_TOKEN", "FOREIGN_KEY_USER_RESOURCE_TOKEN" + "=?", new String[]{code});
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * Removes the config rows, change rows and TLVs of the request whatever their status, then the
     * request row only if its status is TESTING; the children go first because they reference the
     * request id. The TLV delete runs through deleteConfigTlvByUpdateRequestId, which catches its
     * own errors, so a failure there does not stop the request delete. Returns true only when the
     * request row itself was deleted.
     */
    public boolean deleteUpdateRequest(long requestId) {
        int num = 0;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("TABLE_RESOURCE_UPDATE_CONFIG_DATA", "FOREIGN_KEY_RESOURCE_UPDATE_REQ_ID" + " =?", new String[]{String.valueOf(requestId)});
            db.delete("TABLE_RESOURCE_UPDATE_CHANGES", "FOREIGN_KEY_RESOURCE_UPDATE_CHANGES_REQ_ID" + " =?", new String[]{String.valueOf(requestId)});
            deleteConfigTlvByUpdateRequestId(requestId);
            // Only a request still in TESTING is deleted, and the delete count decides the
            // returned value.
            num = db.delete("TABLE_UPDATE_REQ_DETAILS", "KEY_UPDATE_REQ_ID" + " =?" + " AND " + "KEY_UPDATE_REQ_STATUS" + " =?", new String[]{String.valueOf(requestId), "TESTING"});
            Util.log("LocalDatabaseHandler", "NUM DELETED: " + num);
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
        if (num > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Deletes configurations whose overall status is not TESTING before installation requests
     * whose status is not TESTING, configurations first because they reference the requests. Rows
     * with a NULL status satisfy neither != test and are kept.
     */
    public void deleteNonTestingConfigurations() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("TABLE_NEW_RESOURCE_CONFIGURATION_DATA", "KEY_NEW_RESOURCE_OVERALL_INSTALLATION_STATUS" + " != ?", new String[]{"TESTING"});
            db.delete("TABLE_INSTALLATION_REQ_DETAILS", "KEY_INSTALLATION_REQ_STATUS" + " != ?", new String[]{"TESTING"});
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * Stores an installation request under the current user email with the field mapping
     * getInstallationRequests reads back, except the MAC address, which
     * updateInstallationRequestDevice sets. A row with the same email and base64 resource id is
     * updated, otherwise a new one is inserted; the UNIQUE resource id means a row for the same
     * resource under another email makes the insert get ignored. getUserEmail runs twice, once for
     * the values and once for the match.
     */
    public void saveInstallationRequest(ProfileRecord installationReq) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("FOREIGN_KEY_INSTALLATION_REQ", getUserEmail());
            values.put("KEY_INSTALLATION_REQ_RESOURCE_ID", Util.toBase64(installationReq.getPayload()));
            // The count is stored as its decimal string, e.g. 7 as "7", which is how
            // updateInstallationRequestStatus and updateInstallationRequestDevice match it and how
            // getInstallationRequests parses it back.
            values.put("KEY_INSTALLATION_REQUEST_ID", String.valueOf(installationReq.getCount()));
            values.put("KEY_INSTALLATION_REQ_RESOURCE_SERIAL_NUMBER", installationReq.getTitle());
            values.put("KEY_INSTALLATION_REQ_DOOR_ID", installationReq.getZipCode());
            values.put("KEY_INSTALLATION_REQ_DOOR_POSITION_DESCRIPTION", installationReq.getNote());
            values.put("KEY_INSTALLATION_REQ_RESOURCE_ADDITIONAL_INFO", installationReq.getCity());
            values.put("KEY_INSTALLATION_REQ_RESOURCE_FIRMWARE_INFO", installationReq.getCountry());
            values.put("KEY_INSTALLATION_REQ_MESSAGE", installationReq.getRegion());
            values.put("KEY_INSTALLATION_REQ_STATUS", installationReq.getPhone());
            values.put("KEY_INSTALLATION_REQ_MANUFACTURER", installationReq.getEmail());
            values.put("KEY_INSTALLATION_REQ_MODEL_INFO", installationReq.getWebsite());
            values.put("KEY_INSTALLATION_REQ_ACCOUNT_NAME", installationReq.getFax());
            int count = db.update("TABLE_INSTALLATION_REQ_DETAILS", values, "FOREIGN_KEY_INSTALLATION_REQ" + "=?" + " AND " + "KEY_INSTALLATION_REQ_RESOURCE_ID" + "=?", new String[]{getUserEmail(), Util.toBase64(installationReq.getPayload())});
            if (count == 0) {
                db.insertWithOnConflict("TABLE_INSTALLATION_REQ_DETAILS", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * Deletes maintenance rows of the resource whose stored server error response equals the
     * message exactly; a null message cannot be bound as an argument, and that failure is logged.
     */
    public void deleteResourceMaintenanceData(String code, String message) {
        //Delete from maintenance records table
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("TABLE_RESOURCE_MAINTENANCE_DATA", "FOREIGN_KEY_RESOURCE_MAINTENANCE_DATA" + "=?" + " AND " + "KEY_RESOURCE_EVENT_LOG_SERVER_ERROR_RESPONSE" + "=?", new String[]{code, message});
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * Removes all schedules and exceptions of every user; neither table references the other.
     */
    public void clearResourceExceptionsAndSchedules() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("TABLE_RESOURCE_EXCEPTION", null, null);
            db.delete("TABLE_RESOURCE_SCHEDULE", null, null);
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * Update-only status change for the current user's installation request with this id, matched
     * against the decimal string stored by saveInstallationRequest.
     */
    public void updateInstallationRequestStatus(int installationReqId, String status) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("KEY_INSTALLATION_REQ_STATUS", status);
            db.update("TABLE_INSTALLATION_REQ_DETAILS", values, "FOREIGN_KEY_INSTALLATION_REQ" + "=?" + " AND " + "KEY_INSTALLATION_REQUEST_ID" + "=?", new String[]{getUserEmail(), String.valueOf(installationReqId)});
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * Writes the installation MAC address, which saveInstallationRequest leaves out, together with
     * the serial number, matching the row the same way as updateInstallationRequestStatus.
     */
    public void updateInstallationRequestDevice(int installationReqId, String macAddress, String serialNumber) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("KEY_INSTALLATION_REQ_MAC_ADDRESS", macAddress);
            values.put("KEY_INSTALLATION_REQ_RESOURCE_SERIAL_NUMBER", serialNumber);
            db.update("TABLE_INSTALLATION_REQ_DETAILS", values, "FOREIGN_KEY_INSTALLATION_REQ" + "=?" + " AND " + "KEY_INSTALLATION_REQUEST_ID" + "=?", new String[]{getUserEmail(), String.valueOf(installationReqId)});
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * Saves a resource type for the current user keyed on email plus model name: an existing row
     * with that model is updated, otherwise a new one is inserted. The boolean capability flags
     * are stored as 1 or 0 and read back by getResourceTypes.
     */
    public void saveResourceType(AppSettings resourceType) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("FOREIGN_KEY_RESOURCE_TYPE", getUserEmail());
            values.put("KEY_RESOURCE_TYPE_MANUFACTURER_NAME", resourceType.getTitle());
            values.put("KEY_RESOURCE_TYPE_MODEL_NAME", resourceType.getSubtitle());
            values.put("KEY_RESOURCE_TYPE_DESCRIPTION", resourceType.getPrimaryKey());
            values.put("KEY_RESOURCE_TYPE_HAS_NFC", resourceType.isAllowSync());
            values.put("KEY_RESOURCE_TYPE_HAS_BLE", resourceType.isShowHints());
            values.put("KEY_RESOURCE_TYPE_HAS_SOFT_TOKEN", resourceType.isDarkMode());
            values.put("KEY_RESOURCE_TYPE_HAS_SEQUENCE", resourceType.isAutoLock());
            values.put("KEY_RESOURCE_TYPE_HAS_PIN_ENABLED", resourceType.isNotify());
            values.put("KEY_RESOURCE_TYPE_HAS_ANY_USER_MODE", resourceType.isDebug());
            values.put("KEY_RESOURCE_TYPE_FRIENDLY_NAME", resourceType.getSecondaryKey());
            values.put("KEY_RESOURCE_TYPE_IS_WIFI_ENABLED", resourceType.isVerbose());
            values.put("KEY_RESOURCE_TYPE_IMAGE_URL", resourceType.getDescription());
            values.put("KEY_RESOURCE_TYPE_IS_BATTERY_POWERED", resourceType.isLocked());
            int count = db.update("TABLE_RESOURCE_TYPE", values, "FOREIGN_KEY_RESOURCE_TYPE" + "=?" + " AND " + "KEY_RESOURCE_TYPE_MODEL_NAME" + "=?", new String[]{getUserEmail(), resourceType.getSubtitle()});
            if (count == 0) {
                db.insertWithOnConflict("TABLE_RESOURCE_TYPE", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * Saves the configuration of a resource being installed, keyed on the base64 resource id: an
     * existing row is updated, otherwise a new one is inserted, which needs an installation
     * request with that id. The resource name goes into the overall installation status column,
     * and the per-step status columns are not written here; updateNewResourceStatus fills them.
     * The resource id is encoded with Util.toBase64 and the other fields with Util.toBase64String.
     */
    public void saveNewResourceConfiguration(ResourceConfig obj) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("FOREIGN_KEY_NEW_RESOURCE_CONFIG", Util.toBase64(obj.getResourceId()));
            values.put("KEY_NEW_RESOURCE_INSTALLATION_REQ_ID", obj.getRequestId());
            values.put("KEY_NEW_RESOURCE_OVERALL_INSTALLATION_STATUS", obj.getResourceName());
            values.put("KEY_NEW_RESOURCE_KEY_UPDATE", Util.toBase64String(obj.getKeyUpdate()));
            values.put("KEY_NEW_RESOURCE_SET_TIME", Util.toBase64String(obj.getConfigTime()));
            values.put("KEY_NEW_RESOURCE_TEST_TOKEN", Util.toBase64String(obj.getTestToken()));
            values.put("KEY_NEW_RESOURCE_DESFIRE_CONFIG", Util.toBase64String(obj.getDesfireConfig()));
            values.put("KEY_NEW_RESOURCE_CONFIG", Util.toBase64String(obj.getResourceConfig()));
            values.put("KEY_NEW_RESOURCE_BLE_CONFIG", Util.toBase64String(obj.getBleConfig()));
            int count = db.update("TABLE_NEW_RESOURCE_CONFIGURATION_DATA", values, "FOREIGN_KEY_NEW_RESOURCE_CONFIG" + "=?", new String[]{Util.toBase64(obj.getResourceId())});
            if (count == 0) {
                db.insertWithOnConflict("TABLE_NEW_RESOURCE_CONFIGURATION_DATA", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * Maps a step index to its status column: 2 key update, 3 set time, 4 DESFire, 5 BLE, 6
     * resource config. Example: configIndex 4 with status 1 writes
     * KEY_NEW_RESOURCE_DESFIRE_CONFIG_STATUS = 1. Any other index leaves only the foreign key in
     * the values, so the update merely rewrites that key. When no row matches, the same values are
     * inserted as a new row, which still needs a matching installation request.
     */
    public void updateNewResourceStatus(String resourceId, int configIndex, int status) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("FOREIGN_KEY_NEW_RESOURCE_CONFIG", resourceId);
            switch (configIndex) {
                //Key Update
                case 2:
                    values.put("KEY_NEW_RESOURCE_KEY_UPDATE_STATUS", status);
                    break;

                //Set Time
                case 3:
                    values.put("KEY_NEW_RESOURCE_SET_TIME_STATUS", status);
                    break;

                //DESFire Config
                case 4:
                    values.put("KEY_NEW_RESOURCE_DESFIRE_CONFIG_STATUS", status);
                    break;

                //BLE Config
                case 5:
                    values.put("KEY_NEW_RESOURCE_BLE_CONFIG_STATUS", status);
                    break;

                //Resource Config
                case 6:
                    values.put("KEY_NEW_RESOURCE_CONFIG_STATUS", status);
                    break;

            }
            int count = db.update("TABLE_NEW_RESOURCE_CONFIGURATION_DATA", values, "FOREIGN_KEY_NEW_RESOURCE_CONFIG" + "=?", new String[]{resourceId});
            if (count == 0) {
                db.insertWithOnConflict("TABLE_NEW_RESOURCE_CONFIGURATION_DATA", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * Saves a location for the current user keyed on email plus location id, storing id, latitude,
     * longitude and pending-update count as text through String.valueOf, e.g. a pending count of 3
     * as "3", which getUpdateRequestLocations parses back. A matching row is updated, otherwise a
     * new one is inserted.
     */
    public void saveUpdateRequestLocation(LocationUpdate obj) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("FOREIGN_KEY_UPDATE_REQ_LOCATION", getUserEmail());
            values.put("KEY_UPDATE_REQ_LOCATION_ID", String.valueOf(obj.getLocationId()));
            values.put("KEY_UPDATE_REQ_LOCATION_NAME", obj.getLocationName());
            values.put("KEY_UPDATE_REQ_LOCATION_ADDRESS", obj.getStreetAddress());
            values.put("KEY_UPDATE_REQ_LOCATION_CITY", obj.getCity());
            values.put("KEY_UPDATE_REQ_LOCATION_COUNTRY", obj.getCountry());
            values.put("KEY_UPDATE_REQ_LOCATION_LATITUDE", String.valueOf(obj.getLatitudeValue()));
            values.put("KEY_UPDATE_REQ_LOCATION_LONGITUDE", String.valueOf(obj.getLongitude()));
            values.put("KEY_UPDATE_REQ_LOCATION_ZIP_CODE", obj.getZipCode());
            values.put("KEY_UPDATE_REQ_LOCATION_PENDING_UPDATES", String.valueOf(obj.getPendingUpdates()));
            int count = db.update("TABLE_UPDATE_REQ_LOCATION", values, "FOREIGN_KEY_UPDATE_REQ_LOCATION" + "=?" + " AND " + "KEY_UPDATE_REQ_LOCATION_ID" + "=?", new String[]{getUserEmail(), String.valueOf(obj.getLocationId())});
            if (count == 0) {
                db.insertWithOnConflict("TABLE_UPDATE_REQ_LOCATION", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    // This file holds one section of the LocalDatabaseHandler class: methods that save, update and
    // read back update requests, resource configurations, schedules, exceptions, user data and accounts.
    // Members used here but declared in other sections:
    //   public String getUserEmail()

    public void saveResourceUpdateRequest(StoredSecret request) {
        // The version field serves as both the foreign key and the location id, so the request can
        // only be inserted when that location is stored; the timestamp field is the request id and
        // becomes the row's INTEGER PRIMARY KEY. The update is matched on that id alone, and its
        // row count is logged before the insert fallback.
        try {

            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();

            values.put("FOREIGN_KEY_UPDATE_REQ", request.getVersion());
            values.put("KEY_UPDATE_REQ_RESOURCE_ID", Util.toBase64(request.getPayload()));
            values.put("KEY_UPDATE_REQ_ID", request.getTimestamp());
            values.put("KEY_UPDATE_LOCATION_ID", request.getVersion());
            values.put("KEY_UPDATE_REQ_RESOURCE_SERIAL_NUMBER", request.getSubtitle());
            values.put("KEY_UPDATE_REQ_MAC_ADDRESS", request.getUri());
            values.put("KEY_UPDATE_REQ_DOOR_ID", request.getOwner());
            values.put("KEY_UPDATE_REQ_DOOR_DESCRIPTION", request.getLabel());
            values.put("KEY_UPDATE_REQ_RESOURCE_NAME", request.getTitle());
            values.put("KEY_UPDATE_REQ_RESOURCE_ADDITIONAL_INFO", request.getNotes());
            values.put("KEY_UPDATE_REQ_RESOURCE_FIRMWARE_INFO", request.getFolder());
            values.put("KEY_UPDATE_REQ_MESSAGE", request.getCategory());
            values.put("KEY_UPDATE_REQ_STATUS", request.getModifiedBy());
            values.put("KEY_UPDATE_REQ_MANUFACTURER", request.getSecret());
            values.put("KEY_UPDATE_REQ_MODEL_INFO", request.getToken());

            // Update the row first, insert it when nothing was updated
            int updateReturnInt = db.update("TABLE_UPDATE_REQ_DETAILS", values, "KEY_UPDATE_REQ_ID=?"
                    , new String[]{String.valueOf(request.getTimestamp())});

            Util.log("LocalDatabaseHandler", "RESINV Num upd:" + updateReturnInt);

            if (updateReturnInt == 0) {
                db.insertWithOnConflict("TABLE_UPDATE_REQ_DETAILS", null, values,
                        SQLiteDatabase.CONFLICT_IGNORE);
            }

        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", "RESINV ERR" + e.getMessage(), e);
        }
    }

    /**
     * Saves the config of one update request keyed on its request id: the overall status from the
     * key label, the base64 resource id, and base64 forms of set time, test token, DESFire and BLE
     * configs. The per-step status columns and the KEY_RESOURCE_UPDATE_CONFIG text are not written
     * here; updateResourceUpdateConfigStatus sets the statuses, and saveKeyPart stores the TLVs
     * the readers attach as resource config.
     */
    public void saveResourceUpdateConfig(TokenConfig tokenConfigs) {
        try {

            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();

            values.put("KEY_RESOURCE_UPDATE_ID", Util.toBase64(tokenConfigs.getResourceId()));
            values.put("FOREIGN_KEY_RESOURCE_UPDATE_REQ_ID", tokenConfigs.getRequestId());
            values.put("KEY_RESOURCE_OVERALL_UPDATE_STATUS", tokenConfigs.getKeyLabel());
            values.put("KEY_RESOURCE_UPDATE_SET_TIME", Util.toBase64(tokenConfigs.getConfigTime()));
            values.put("KEY_RESOURCE_UPDATE_TEST_TOKEN", Util.toBase64(tokenConfigs.getTestToken()));
            values.put("KEY_RESOURCE_UPDATE_DESFIRE_CONFIG", Util.toBase64(tokenConfigs.getDesfireConfig()));
            values.put("KEY_RESOURCE_UPDATE_BLE_CONFIG", Util.toBase64(tokenConfigs.getBleConfig()));

            // Matched on the request id only, so this method keeps one config row per request.
            int updateReturnInt = db.update("TABLE_RESOURCE_UPDATE_CONFIG_DATA", values, "FOREIGN_KEY_RESOURCE_UPDATE_REQ_ID=?"
                    , new String[]{String.valueOf(tokenConfigs.getRequestId())});

            if (updateReturnInt == 0) {
                db.insertWithOnConflict("TABLE_RESOURCE_UPDATE_CONFIG_DATA", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }


        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * Update-only change of the overall status text for every config row of this request.
     */
    public void updateResourceUpdateStatus(long requestId, String overallResponse) {
        try {

            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();

            values.put("KEY_RESOURCE_OVERALL_UPDATE_STATUS", overallResponse);

            db.update("TABLE_RESOURCE_UPDATE_CONFIG_DATA", values, "FOREIGN_KEY_RESOURCE_UPDATE_REQ_ID=?"
                    , new String[]{String.valueOf(requestId)});

        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * Maps a step key to its status column: 3 set time, 4 DESFire, 5 BLE, 6 resource config;
     * unlike updateNewResourceStatus there is no key-update case, so key 2 writes no status.
     * Example: key 5 with res 2 sets KEY_RESOURCE_UPDATE_BLE_CONFIG_STATUS = 2 for the request.
     * When no config row exists for the request, the values are inserted as a new row, which needs
     * the request itself to be stored.
     */
    public void updateResourceUpdateConfigStatus(long resourceId, int key, int res) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();

            values.put("FOREIGN_KEY_RESOURCE_UPDATE_REQ_ID", resourceId);
            switch (key) {
                case 3:
                    values.put("KEY_RESOURCE_UPDATE_SET_TIME_STATUS", res);
                    break;
                case 4:
                    values.put("KEY_RESOURCE_UPDATE_DESFIRE_CONFIG_STATUS", res);
                    break;
                case 5:
                    values.put("KEY_RESOURCE_UPDATE_BLE_CONFIG_STATUS", res);
                    break;
                case 6:
                    values.put("KEY_RESOURCE_UPDATE_CONFIG_STATUS", res);
                    break;
            }

            int updateReturnInt = db.update("TABLE_RESOURCE_UPDATE_CONFIG_DATA", values, "FOREIGN_KEY_RESOURCE_UPDATE_REQ_ID=?"
                    , new String[]{String.valueOf(resourceId)});

            if (updateReturnInt == 0) {
                db.insertWithOnConflict("TABLE_RESOURCE_UPDATE_CONFIG_DATA", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }

        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * Appends one change row; there is no unique key beyond the rowid, so repeated calls add
     * repeated rows, which deleteUpdateRequest, clearUpdateData and clearResourceUpdates remove.
     */
    public void saveResourceUpdateChange(StoredSecret.Attachment resourceUpdateChange) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();

            values.put("KEY_RESOURCE_UPDATE_CHANGES_RESOURCE_ID", Util.toBase64(resourceUpdateChange.getData()));
            values.put("FOREIGN_KEY_RESOURCE_UPDATE_CHANGES_REQ_ID", resourceUpdateChange.getSize());
            values.put("KEY_RESOURCE_UPDATE_CHANGE_TYPE", resourceUpdateChange.getName());
            values.put("KEY_RESOURCE_UPDATE_CHANGE_FROM", resourceUpdateChange.getMimeType());
            values.put("KEY_RESOURCE_UPDATE_CHANGE_TO", resourceUpdateChange.getChecksum());
            values.put("KEY_RESOURCE_UPDATE_CHANGES_OVERALL_STATUS", resourceUpdateChange.getPath());

            // Insert Row
            db.insertWithOnConflict("TABLE_RESOURCE_UPDATE_CHANGES", null, values, SQLiteDatabase.CONFLICT_IGNORE);

        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * Appends one TLV row with the mapping getResourceConfigTlvs reverses; repeated calls add
     * repeated rows, returned sorted by order number, and deleteConfigTlvByUpdateRequestId clears
     * the TLVs of a request.
     */
    public void saveKeyPart(TokenConfig.KeyPart keyPart) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();

            values.put("KEY_RESOURCE_CONFIG_TLV_RESOURCE_ID", Util.toBase64(keyPart.getWrappedKey()));
            values.put("FOREIGN_KEY_RESOURCE_RESOURCE_CONFIG_TLV_UPDATE_REQUEST_ID", keyPart.getValidFrom());
            values.put("KEY_RESOURCE_CONFIG_TLV_ID", keyPart.getValidUntil());
            values.put("KEY_RESOURCE_CONFIG_TLV_ORDER_NUMBER", keyPart.getRevision());
            values.put("KEY_RESOURCE_CONFIG_TLV", Util.toBase64(keyPart.getSalt()));
            values.put("KEY_RESOURCE_CONFIG_TLV_DELIVERY_RECEIPT_FROM_RESOURCE", keyPart.getAlias());
            values.put("KEY_RESOURCE_CONFIG_TLV_DELIVERY_STATUS_TO_SERVER", keyPart.getKind());

            // Insert Row
            db.insertWithOnConflict("TABLE_RESOURCE_CONFIG_TLV", null, values, SQLiteDatabase.CONFLICT_IGNORE);

        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * Saves one schedule rule under the current user keyed on email, schedule id and rules id,
     * storing the start and end times through String.valueOf; a matching row is updated, otherwise
     * a new one is inserted.
     */
    public void saveResourceSchedule(DeviceGroup resourceSchedule) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();

            values.put("FOREIGN_KEY_RESOURCE_SCHEDULE", getUserEmail());
            values.put("KEY_RESOURCE_SCHEDULE_ID", resourceSchedule.getIndex());
            values.put("KEY_RESOURCE_SCHEDULE_RULES_ID", resourceSchedule.getTotal());
            values.put("KEY_RESOURCE_SCHEDULE_RULES_NAME", resourceSchedule.getTitle());
            values.put("KEY_RESOURCE_SCHEDULE_RULES_STARTING_DAY", resourceSchedule.getSubtitle());
            values.put("KEY_RESOURCE_SCHEDULE_RULES_END_DAY", resourceSchedule.getNote());
            values.put("KEY_RESOURCE_SCHEDULE_RULES_STARTING_TIME", String.valueOf(resourceSchedule.getFooter()));
            values.put("KEY_RESOURCE_SCHEDULE_RULES_END_TIME", String.valueOf(resourceSchedule.getSummary()));

            // The ids are bound as decimal strings and compared with the INTEGER columns after
            // SQLite's affinity conversion.
            int res = db.update("TABLE_RESOURCE_SCHEDULE", values, "FOREIGN_KEY_RESOURCE_SCHEDULE=? AND KEY_RESOURCE_SCHEDULE_ID=? AND KEY_RESOURCE_SCHEDULE_RULES_ID=?"
                    , new String[]{getUserEmail(), String.valueOf(resourceSchedule.getIndex()), String.valueOf(resourceSchedule.getTotal())});

            if (res == 0) {
                db.insertWithOnConflict("TABLE_RESOURCE_SCHEDULE", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }

        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * Selects schedule rows whose schedule id is in the given list, across all users, building one
     * placeholder per id with inPlaceholders and binding the cleaned ids from inArgs, so both must
     * come from the same list. Rows whose schedule id reads 0, NULL included, are skipped. The
     * same exception list is attached to every schedule returned, and an exception returns null.
     */
    public List<DeviceGroup> getResourceSchedules(List<String> resourceSchedulesIds, List<DeviceEntry> resourceExceptions) {
        try {
            List<DeviceGroup> resourceSchedules = new ArrayList<>();
            String selectQuery = "SELECT KEY_RESOURCE_SCHEDULE_PRIMARY_ID, "
                    + "KEY_RESOURCE_SCHEDULE_ID, "
                    + "KEY_RESOURCE_SCHEDULE_RULES_ID, "
                    + "KEY_RESOURCE_SCHEDULE_RULES_NAME, "
                    + "KEY_RESOURCE_SCHEDULE_RULES_STARTING_DAY, "
                    + "KEY_RESOURCE_SCHEDULE_RULES_END_DAY, "
                    + "KEY_RESOURCE_SCHEDULE_RULES_STARTING_TIME, "
                    + "KEY_RESOURCE_SCHEDULE_RULES_END_TIME"
                    + " FROM TABLE_RESOURCE_SCHEDULE WHERE "
                    + "KEY_RESOURCE_SCHEDULE_ID IN (" + inPlaceholders(resourceSchedulesIds.size()) + ")";

            SQLiteDatabase db = this.getReadableDatabase();

            Cursor c = db.rawQuery(selectQuery, inArgs(resourceSchedulesIds));
            // Move to first row
            if (c.moveToFirst()) {
                do {
                    int scheduleId = c.getInt(1);
                    int scheduleRulesId = c.getInt(2);
                    String scheduleRulesName = c.getString(3);
                    String scheduleRulesStartingDay = c.getString(4);
                    String scheduleRulesEndDay = c.getString(5);
                    String scheduleRulesStartingTime = c.getString(6);
                    String scheduleRulesEndTime = c.getString(7);

                    if (scheduleId != 0) {
                        DeviceGroup resourceSchedule = new DeviceGroup();
                        resourceSchedule.setIndex(scheduleId);
                        resourceSchedule.setTotal(scheduleRulesId);
                        resourceSchedule.setTitle(scheduleRulesName);
                        resourceSchedule.setSubtitle(scheduleRulesStartingDay);
                        resourceSchedule.setNote(scheduleRulesEndDay);
                        resourceSchedule.setFooter(scheduleRulesStartingTime);
                        resourceSchedule.setSummary(scheduleRulesEndTime);
                        resourceSchedule.setEntries(resourceExceptions);

                        // Adding schedule to list
                        resourceSchedules.add(resourceSchedule);
                    }
                } while (c.moveToNext());
            }

            c.close();
            return resourceSchedules;
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Saves one exception under the current user keyed on email, group id and day id, mapping
     * version to group id, slot to day id, status to account id, label to date, key name to day
     * name, key value to start time and key data, through String.valueOf, to end time.
     */
    public void saveResourceException(DeviceEntry resourceException) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();

            values.put("FOREIGN_KEY_RESOURCE_EXCEPTION", getUserEmail());
            values.put("KEY_RESOURCE_EXCEPTION_GROUP_ID", resourceException.getVersion());
            values.put("KEY_RESOURCE_EXCEPTION_DAY_ID", resourceException.getSlot());
            values.put("KEY_RESOURCE_EXCEPTION_ACCOUNT_ID", resourceException.getStatus());
            values.put("KEY_RESOURCE_EXCEPTION_DATE", resourceException.getLabel());
            values.put("KEY_RESOURCE_EXCEPTION_DAY_NAME", resourceException.getKeyName());
            values.put("KEY_RESOURCE_EXCEPTION_STARTING_TIME", resourceException.getKeyValue());
            values.put("KEY_RESOURCE_EXCEPTION_END_TIME", String.valueOf(resourceException.getKeyData()));

            int res = db.update("TABLE_RESOURCE_EXCEPTION", values, "FOREIGN_KEY_RESOURCE_EXCEPTION=? AND KEY_RESOURCE_EXCEPTION_GROUP_ID=? AND KEY_RESOURCE_EXCEPTION_DAY_ID=?"
                    , new String[]{getUserEmail(), String.valueOf(resourceException.getVersion()), String.valueOf(resourceException.getSlot())});

            if (res == 0) {
                db.insertWithOnConflict("TABLE_RESOURCE_EXCEPTION", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }

        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * Selects exception rows whose day id is in the list, across all users, sorted by the date
     * text ascending. Rows whose group id reads 0 are skipped, and each kept row is mapped back
     * the way saveResourceException wrote it. An exception returns null.
     */
    public List<DeviceEntry> getResourceExceptions(List<String> resourceExceptionIds) {
        try {
            List<DeviceEntry> resourceExceptions = new ArrayList<>();
            String selectQuery = "SELECT KEY_RESOURCE_EXCEPTION_PRIMARY_ID, "
                    + "KEY_RESOURCE_EXCEPTION_GROUP_ID, "
                    + "KEY_RESOURCE_EXCEPTION_DAY_ID, "
                    + "KEY_RESOURCE_EXCEPTION_ACCOUNT_ID, "
                    + "KEY_RESOURCE_EXCEPTION_DATE, "
                    + "KEY_RESOURCE_EXCEPTION_DAY_NAME, "
                    + "KEY_RESOURCE_EXCEPTION_STARTING_TIME, "
                    + "KEY_RESOURCE_EXCEPTION_END_TIME"
                    + " FROM TABLE_RESOURCE_EXCEPTION WHERE KEY_RESOURCE_EXCEPTION_DAY_ID IN (" + inPlaceholders(resourceExceptionIds.size()) + ")"
                    + " ORDER BY KEY_RESOURCE_EXCEPTION_DATE ASC";

            SQLiteDatabase db = this.getReadableDatabase();

            Cursor c = db.rawQuery(selectQuery, inArgs(resourceExceptionIds));
            // Move to first row
            if (c.moveToFirst()) {
                do {
                    int excId = c.getInt(1);
                    int exceptionId = c.getInt(2);
                    int accountId = c.getInt(3);
                    String description = c.getString(4);
                    String day = c.getString(5);
                    String fromE = c.getString(6);
                    String toE = c.getString(7);

                    if (excId != 0) {
                        DeviceEntry resourceException = new DeviceEntry();
                        resourceException.setVersion(excId);
                        resourceException.setSlot(exceptionId);
                        resourceException.setStatus(accountId);
                        resourceException.setLabel(description);
                        resourceException.setKeyName(day);
                        resourceException.setKeyValue(fromE);
                        resourceException.setKeyData(toE);

                        resourceExceptions.add(resourceException);
                    }
                } while (c.moveToNext());
            }

            c.close();
            return resourceExceptions;
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Builds a comma-separated run of count question marks for an IN clause, e.g. 3 gives "?,?,?"
     * and 0 gives an empty string.
     */
    private static String inPlaceholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append("?");
        }
        return sb.toString();
    }

    /**
     * Produces one bind value per id in list order, so positions line up with the placeholders:
     * each id goes through String.valueOf, is trimmed, and loses every '[', '.' and ']' character.
     * Example: " [12] " becomes "12", and "1.5" becomes "15".
     */
    private static String[] inArgs(List<String> ids) {
        String[] args = new String[ids.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = String.valueOf(ids.get(i)).trim().replaceAll("[\\[.\\]]", "");
        }
        return args;
    }

    /**
     * Inserts the profile first; the UNIQUE email address column makes a second save of the same
     * address get ignored, and the update then writes the values onto the row whose owner key
     * equals getDistrict. That owner key must be a stored user email for the insert to pass the
     * foreign key. The mapping is the one getUserPersonalData reads back, with account id and
     * account name taken from getMiddleName and getPrefix.
     */
    public void saveUserPersonalData(UserProfile user) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();

            values.put("FOREIGN_KEY_USER_PERSONAL_DATA", user.getDistrict());
            values.put("KEY_USER_PERSONAL_DATA_FIRST_NAME", user.getFirstName());
            values.put("KEY_USER_PERSONAL_DATA_LAST_NAME", user.getLastName());
            values.put("KEY_USER_PERSONAL_DATA_EMAIL_ADDRESS", user.getEmail());
            values.put("KEY_USER_PERSONAL_DATA_STREET_ADDRESS", user.getStreet());
            values.put("KEY_USER_PERSONAL_DATA_CITY_NAME", user.getCity());
            values.put("KEY_USER_PERSONAL_DATA_ZIP_CODE", user.getZipcode());
            values.put("KEY_USER_PERSONAL_DATA_COUNTRY_NAME", user.getCountry());
            values.put("KEY_USER_PERSONAL_DATA_PHONE_NUMBER", user.getPhone());
            values.put("KEY_USER_PERSONAL_DATA_ROLE", user.getMobile());
            values.put("KEY_USER_PERSONAL_DATA_ROLE_NAME", user.getCompany());
            values.put("KEY_USER_PERSONAL_DATA_ACCOUNT_ID", user.getMiddleName());
            values.put("KEY_USER_PERSONAL_DATA_ACCOUNT_NAME", user.getPrefix());
            values.put("KEY_USER_PERSONAL_DATA_SUPPORT_EMAIL", user.getRegion());
            values.put("KEY_USER_PERSONAL_DATA_SUPPORT_NUMBER", user.getSuffix());

            // Insert Row
            int res = (int) db.insertWithOnConflict("TABLE_USER_PERSONAL_DATA", null, values, SQLiteDatabase.CONFLICT_IGNORE);

            if (res == -1)
                db.update("TABLE_USER_PERSONAL_DATA", values, "FOREIGN_KEY_USER_PERSONAL_DATA=?"
                        , new String[]{user.getDistrict()});
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * Saves one account under the current user keyed on email plus account id; a matching row is
     * updated, otherwise a new one is inserted.
     */
    public void saveUserAccount(AccountInfo userAccounts) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();

            values.put("FOREIGN_KEY_USER_ACCOUNT", getUserEmail());
            values.put("KEY_USER_ACCOUNT_STREET_ADDRESS", userAccounts.getStreet());
            values.put("KEY_USER_ACCOUNT_CITY", userAccounts.getCity());
            values.put("KEY_USER_ACCOUNT_ZIP_CODE", userAccounts.getZipcode());
            values.put("KEY_USER_ACCOUNT_COUNTRY", userAccounts.getCountry());
            values.put("KEY_USER_ACCOUNT_ID", userAccounts.getAccountId());
            values.put("KEY_USER_ACCOUNT_NAME", userAccounts.getAccountName());
            values.put("KEY_USER_ACCOUNT_ROLE", userAccounts.getRole());
            values.put("KEY_USER_ACCOUNT_SUPPORT_EMAIL", userAccounts.getSupportEmail());
            values.put("KEY_USER_ACCOUNT_SUPPORT_NUMBER", userAccounts.getSupportNumber());

            int res = db.update("TABLE_USER_ACCOUNT", values, "FOREIGN_KEY_USER_ACCOUNT=? AND KEY_USER_ACCOUNT_ID =?"
                    , new String[]{getUserEmail(), String.valueOf(userAccounts.getAccountId())});

            if (res == 0) {
                db.insertWithOnConflict("TABLE_USER_ACCOUNT", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }

        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
    }


    // Columns of local Android database
    public static final String USER_ACCOUNT_COLUMN_ID = "KEY_USER_ACCOUNT_ID";
    /**
     * Column names of the account table, used by getUserAccount to build its projection and
     * selection.
     */
    public static final String USER_ACCOUNT_NAME_COLUMN = "KEY_USER_ACCOUNT_NAME";
    public static final String USER_ACCOUNT_COUNTRY_COLUMN = "KEY_USER_ACCOUNT_COUNTRY";
    public static final String USER_ACCOUNT_CITY_COLUMN = "KEY_USER_ACCOUNT_CITY";
    public static final String USER_ACCOUNT_STREET_COLUMN = "KEY_USER_ACCOUNT_STREET_ADDRESS";
    public static final String USER_ACCOUNT_ZIPCODE_COLUMN = "KEY_USER_ACCOUNT_ZIP_CODE";
    public static final String USER_ACCOUNT_SUPPORT_EMAIL_COLUMN = "KEY_USER_ACCOUNT_SUPPORT_EMAIL";
    public static final String USER_ACCOUNT_SUPPORT_NUMBER_COLUMN = "KEY_USER_ACCOUNT_SUPPORT_NUMBER";
    public static final String USER_ACCOUNT_ROLE_COLUMN = "KEY_USER_ACCOUNT_ROLE";


    /**
     * Column names of the access log table, used by saveResourceAccessLog and deleteResource.
     */
    public static final String RESOURCE_ACCESS_LOG_FK = "FOREIGN_KEY_RESOURCE_ACCESS_LOG";
    public static final String RESOURCE_ACCESS_LOG_DATE_COLUMN = "KEY_RESOURCE_ACCESS_DATE_INT";
    public static final String RESOURCE_ACCESS_LOG_STATUS_COLUMN = "KEY_RESOURCE_ACCESS_STATUS_INT";
    public static final String RESOURCE_ACCESS_LOG_ERROR_REASON = "KEY_RESOURCE_ACCESS_ERROR_REASON";
    public static final String RESOURCE_ACCESS_LOG_MAINTENANCE_FAILED = "KEY_RESOURCE_ACCESS_IS_MAINTENANCE_FAILED";

    /**
     * Also passed by clearAll, clearAllTables and deleteResource, so the value must stay equal to
     * the table name created in onCreate.
     */
    public static final String TABLE_RESOURCE_ACCESS_LOG = "TABLE_RESOURCE_ACCESS_LOG";

    /**
     * Looks up one account by its id alone, across all users; with several rows the last one wins.
     * No match gives an empty AccountInfo and an exception gives null.
     */
    public AccountInfo getUserAccount(int accountId) {
        try {
            AccountInfo accountInfo = new AccountInfo();

            SQLiteDatabase db = this.getReadableDatabase();
            String[] columns = {
                    USER_ACCOUNT_COLUMN_ID,
                    USER_ACCOUNT_NAME_COLUMN,
                    USER_ACCOUNT_COUNTRY_COLUMN,
                    USER_ACCOUNT_CITY_COLUMN,
                    USER_ACCOUNT_STREET_COLUMN,
                    USER_ACCOUNT_ZIPCODE_COLUMN,
                    USER_ACCOUNT_SUPPORT_EMAIL_COLUMN,
                    USER_ACCOUNT_SUPPORT_NUMBER_COLUMN,
                    USER_ACCOUNT_ROLE_COLUMN
            };
            Cursor cursor = db.query(
                    "TABLE_USER_ACCOUNT",
                    columns,
                    USER_ACCOUNT_COLUMN_ID + "=?",
                    new String[]{String.valueOf(accountId)},
                    null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getString(0) != null) {
                        accountInfo.setAccountId(cursor.getInt(0));
                        accountInfo.setAccountName(cursor.getString(1));
                        accountInfo.setCountry(cursor.getString(2));
                        accountInfo.setCity(cursor.getString(3));
                        accountInfo.setStreet(cursor.getString(4));
                        accountInfo.setZipcode(cursor.getString(5));
                        accountInfo.setSupportEmail(cursor.getString(6));
                        accountInfo.setSupportNumber(cursor.getString(7));
                        accountInfo.setRole(cursor.getString(8));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();

            return accountInfo;

        } catch (Exception ex) {
            Util.log("LocalDatabaseHandler", ex.getMessage(), ex);
        }

        return null;
    }

    /**
     * Save an access to a resource; an existing row for the same token is updated instead
     * @param receivedTokenId Received resource token
     * @param accessTime Time of received token
     * @param status status of the access
     * @param errorCode error reason of the access
     * @param maintenanceFailedLocally whether maintenance failed
     */
    public void saveResourceAccessLog(String receivedTokenId, long accessTime, int status,
                                             int errorCode, boolean maintenanceFailedLocally) {
        // The maintenance flag is stored as 1 or 0, which getAccessLogs reads back through
        // getInt(...) != 0. When the insert is reported as ignored, the fallback update matches on
        // the resource key alone and so rewrites every log row of that resource with these values.
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(RESOURCE_ACCESS_LOG_FK, receivedTokenId);
            values.put(RESOURCE_ACCESS_LOG_DATE_COLUMN, accessTime);
            values.put(RESOURCE_ACCESS_LOG_STATUS_COLUMN, status);
            values.put(RESOURCE_ACCESS_LOG_ERROR_REASON, errorCode);
            values.put(RESOURCE_ACCESS_LOG_MAINTENANCE_FAILED, (maintenanceFailedLocally) ? 1: 0);

            int insertResult = (int) db.insertWithOnConflict(TABLE_RESOURCE_ACCESS_LOG, null, values, SQLiteDatabase.CONFLICT_IGNORE);

            if (insertResult == -1) {
                db.update(TABLE_RESOURCE_ACCESS_LOG, values, RESOURCE_ACCESS_LOG_FK + "=?", new String[]{receivedTokenId});
            }

        } catch(Exception ex) {
            Util.log("LocalDatabaseHandler", ex.getMessage(), ex);
        }
    }
    // columns of TABLE_DEVICE_INFO
    public static final String DEVICE_INFO_FK = "FOREIGN_KEY_DEVICE_INFO";
    /**
     * Column names of the device info table, shared by saveDeviceInfo, isDeviceInfoUndelivered and
     * deleteResource.
     */
    public static final String DEVICE_INFO_SERIAL_NUMBER_COLUMN = "KEY_DEVICE_INFO_SERIAL_NUMBER";
    public static final String DEVICE_INFO_MAC_ADDRESS_COLUMN = "KEY_DEVICE_INFO_MAC_ADDRESS";
    public static final String DEVICE_INFO_FIRMWARE_INFO_COLUMN = "KEY_DEVICE_INFO_FIRMWARE_INFO";
    public static final String DEVICE_INFO_BUILD_HASH_COLUMN = "KEY_DEVICE_INFO_BUILD_HASH";
    public static final String DEVICE_INFO_PROTOCOL_COLUMN = "KEY_DEVICE_INFO_PROTOCOL_VERSION";
    public static final String DEVICE_INFO_DELIVERY_STATUS = "KEY_DEVICE_INFO_DELIVERY_STATUS";

    /**
     * Also used by clearAll and clearAllTables.
     */
    public static final String TABLE_DEVICE_INFO = "TABLE_DEVICE_INFO";
    /**
     * Save device info of a resource device; a matching row is updated, else a new one is inserted
     * @param resource Device info to store
     * @param deliveryStatus Delivery status of the device info
     */
    public void saveDeviceInfo(AssetRecord resource, String deliveryStatus) {
        // Matches on resource id, serial number, MAC address and firmware but not build hash, so a
        // new build hash for the same firmware overwrites the existing row rather than adding one.
        // Nothing is written when the table is missing. The catch logs a fixed mismatch message
        // before the exception itself.
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            if (hasTable(TABLE_DEVICE_INFO)) {
                ContentValues values = new ContentValues();
                values.put(DEVICE_INFO_FK, resource.getSerial());
                values.put(DEVICE_INFO_SERIAL_NUMBER_COLUMN, resource.getLabel());
                values.put(DEVICE_INFO_MAC_ADDRESS_COLUMN, resource.getOwner());
                values.put(DEVICE_INFO_FIRMWARE_INFO_COLUMN, resource.getAddress());
                values.put(DEVICE_INFO_BUILD_HASH_COLUMN, resource.getType());
                values.put(DEVICE_INFO_PROTOCOL_COLUMN, resource.getStatus());
                values.put(DEVICE_INFO_DELIVERY_STATUS, deliveryStatus);

                int rowAffected = db.update(TABLE_DEVICE_INFO, values,
                        DEVICE_INFO_FK + "=? AND " +
                        DEVICE_INFO_SERIAL_NUMBER_COLUMN + "=? AND " +
                        DEVICE_INFO_MAC_ADDRESS_COLUMN + "=? AND " +
                        DEVICE_INFO_FIRMWARE_INFO_COLUMN + "=?",
                        new String[]{resource.getSerial(), resource.getLabel(),
                                resource.getOwner(), resource.getAddress()});

                if (rowAffected == 0) {
                    db.insertWithOnConflict(TABLE_DEVICE_INFO, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                }
            }
        } catch (Exception ex) {
            Util.log("LocalDatabaseHandler", "ResourceId or Serial number mismatch.");
            Util.log("LocalDatabaseHandler", ex.getMessage(), ex);
        }
    }

    public boolean isDeviceInfoUndelivered(AssetRecord assetRecord) {
        try {
            // Starts from true and turns false only when a row matching all five identity values
            // has the same protocol version and status DELIVERED; no matching row means
            // undelivered. An exception, including one from a NULL protocol column, returns false,
            // the same answer as a delivered record.
            boolean undelivered = true;

            SQLiteDatabase db = this.getReadableDatabase();
            String[] columns = {
                    DEVICE_INFO_DELIVERY_STATUS,
                    DEVICE_INFO_PROTOCOL_COLUMN,
                    DEVICE_INFO_FIRMWARE_INFO_COLUMN,
                    DEVICE_INFO_BUILD_HASH_COLUMN
            };

            String selection = DEVICE_INFO_FK + "=? AND " +
                    DEVICE_INFO_SERIAL_NUMBER_COLUMN + "=? AND " +
                    DEVICE_INFO_MAC_ADDRESS_COLUMN + "=? AND " +
                    DEVICE_INFO_FIRMWARE_INFO_COLUMN + "=? AND " +
                    DEVICE_INFO_BUILD_HASH_COLUMN + "=?";

            String[] selectionArgs = new String[]{
                    assetRecord.getSerial(),
                    assetRecord.getLabel(),
                    assetRecord.getOwner(),
                    assetRecord.getAddress(),
                    assetRecord.getType()
            };

            Cursor cursor = db.query(TABLE_DEVICE_INFO, columns, selection, selectionArgs, null, null,  null, null);

            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getString(0) != null) {
                        String deliveryStatus = cursor.getString(0);
                        String protocol = cursor.getString(1);
                        String firmware = cursor.getString(2);
                        String buildHash = cursor.getString(3);

                        // The protocol version is not part of the selection, so it is compared
                        // here along with the delivery status.
                        if (protocol.equals(assetRecord.getStatus()) &&
                                firmware.equals(assetRecord.getAddress()) &&
                                buildHash.equals(assetRecord.getType()) &&
                                deliveryStatus.equals("DELIVERED")) {
                            undelivered = false;
                        }
                    }
                } while(cursor.moveToNext());
            }

            cursor.close();

            return undelivered;

        } catch (Exception ex) {
            Util.log("LocalDatabaseHandler", ex.getMessage(), ex);
        }

        return false;
    }

    /**
     * Column names of the maintenance table, used by saveResourceMaintenanceData and
     * deleteResource.
     */
    public static final String RESOURCE_MAINTENANCE_DATA_FK = "FOREIGN_KEY_RESOURCE_MAINTENANCE_DATA";
    public static final String RESOURCE_MAINTENANCE_DATA_SERIAL_NUMBER = "KEY_RESOURCE_SERIAL_NUMBER";
    public static final String RESOURCE_MAINTENANCE_DATA_BATTERY_LEVEL_COLUMN = "KEY_RESOURCE_BATTERY_LEVEL";
    public static final String RESOURCE_MAINTENANCE_DATA_ALARM_COLUMN = "KEY_RESOURCE_ALARM";
    public static final String RESOURCE_MAINTENANCE_LOG_COLUMN = "KEY_RESOURCE_EVENT_LOG";
    public static final String RESOURCE_MAINTENANCE_LOG_DELIVERY_STATUS = "KEY_RESOURCE_EVENT_LOG_DELIVERY_STATUS";
    public static final String RESOURCE_MAINTENANCE_LOG_SERVER_RESPONSE = "KEY_RESOURCE_EVENT_LOG_SERVER_ERROR_RESPONSE";
    public static final String RESOURCE_MAINTENANCE_LOG_SENDING_TIME = "KEY_RESOURCE_EVENT_LOG_SENDING_TIME";

    /**
     * Also used by clearAll and clearAllTables.
     */
    public static final String TABLE_RESOURCE_MAINTENANCE_DATA = "TABLE_RESOURCE_MAINTENANCE_DATA";
    /**
     * Save maintenance data of a resource device
     * @param resourceMaintenanceData Maintenance data of the resource device
     * @param deliveryStatus Delivery status of the event log
     * @param sendingError Failed reason.
     * @param timestamp Sending time
     */
    public void saveResourceMaintenanceData(EventLog resourceMaintenanceData, String deliveryStatus, String sendingError, long timestamp) {
        // One row per resource and event log text: a row matching both is updated with the new
        // status, error and sending time, otherwise a new row is inserted. The variable holds the
        // update's row count. Nothing is written when the table is missing.
        try{

            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            if (hasTable(TABLE_RESOURCE_MAINTENANCE_DATA)) {
                values.put(RESOURCE_MAINTENANCE_DATA_FK, resourceMaintenanceData.getResourceId());
                values.put(RESOURCE_MAINTENANCE_DATA_SERIAL_NUMBER, resourceMaintenanceData.getSerialNr());
                values.put(RESOURCE_MAINTENANCE_DATA_BATTERY_LEVEL_COLUMN, resourceMaintenanceData.getBatteryLevel());
                values.put(RESOURCE_MAINTENANCE_DATA_ALARM_COLUMN, resourceMaintenanceData.getAlarm());
                values.put(RESOURCE_MAINTENANCE_LOG_COLUMN, resourceMaintenanceData.getData());
                values.put(RESOURCE_MAINTENANCE_LOG_DELIVERY_STATUS, deliveryStatus);
                values.put(RESOURCE_MAINTENANCE_LOG_SERVER_RESPONSE, sendingError);
                values.put(RESOURCE_MAINTENANCE_LOG_SENDING_TIME, timestamp);

                int insertResult = db.update(TABLE_RESOURCE_MAINTENANCE_DATA, values,
                        RESOURCE_MAINTENANCE_DATA_FK + "=? AND " +
                        RESOURCE_MAINTENANCE_LOG_COLUMN + "=?",
                        new String[]{resourceMaintenanceData.getResourceId(), resourceMaintenanceData.getData()});

                if (insertResult == 0) {
                    db.insertWithOnConflict(TABLE_RESOURCE_MAINTENANCE_DATA, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                }
            }


        } catch (Exception ex) {
            Util.log("LocalDatabaseHandler", ex.getMessage(), ex);
        }
    }

    /**
     * RESOURCE_BLACK_LIST_DELIVERY_STATUS names the _TO_RESOURCE column, not the plain status
     * column that saveBlackList writes.
     */
    public static final String RESOURCE_BLACK_LIST_FK = "FOREIGN_KEY_RESOURCE_BLACK_LIST";
    public static final String RESOURCE_BLACK_LIST_COLUMN = "KEY_RESOURCE_BLACK_LIST_CONTENT";
    public static final String RESOURCE_BLACK_LIST_VERSION_COLUMN = "KEY_RESOURCE_BLACK_LIST_VERSION";
    public static final String RESOURCE_BLACK_LIST_DELIVERY_STATUS = "KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_STATUS_TO_RESOURCE";
    public static final String RESOURCE_BLACK_LIST_RECEIPT_STATUS = "KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_RECEIPT_FROM_RESOURCE";

    /**
     * Also used by clearAll, clearAllTables and deleteResource.
     */
    public static final String TABLE_RESOURCE_BLACK_LIST = "TABLE_RESOURCE_BLACK_LIST";
    /**
     * Save the token black list of a resource device, one row per listed token
     * @param resourceBlackListConfig Black list configuration
     * @param deliveryStatus Delivery status of the black list to the resource
     */
    public void saveResourceBlackList(ResourceSummary resourceBlackListConfig, String deliveryStatus) {
        // Same row identity as saveBlackList, resource id, content and version, but writes the
        // _TO_RESOURCE status instead of the plain one, so getUndeliveredBlackList sees rows saved
        // here. The ContentValues is reused with every key put again per item, and an exception
        // partway leaves earlier items stored.
        try{
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            if (hasTable(TABLE_RESOURCE_BLACK_LIST)) {
                for (String tokenId: resourceBlackListConfig.getItems()) {

                    values.put(RESOURCE_BLACK_LIST_FK, resourceBlackListConfig.getCode());
                    values.put(RESOURCE_BLACK_LIST_COLUMN, tokenId);
                    values.put(RESOURCE_BLACK_LIST_VERSION_COLUMN, resourceBlackListConfig.getTitle());
                    values.put(RESOURCE_BLACK_LIST_RECEIPT_STATUS, resourceBlackListConfig.getDetail());
                    values.put(RESOURCE_BLACK_LIST_DELIVERY_STATUS, deliveryStatus);

                    int cmdResponseResult = db.update(TABLE_RESOURCE_BLACK_LIST, values,
                            RESOURCE_BLACK_LIST_FK + "=? AND " +
                            RESOURCE_BLACK_LIST_COLUMN + "=? AND " +
                            RESOURCE_BLACK_LIST_VERSION_COLUMN + "=?",
                            new String[]{ resourceBlackListConfig.getCode(), tokenId, resourceBlackListConfig.getTitle() });

                    if (cmdResponseResult == 0) {
                        db.insertWithOnConflict(TABLE_RESOURCE_BLACK_LIST, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                    }
                }
            }
        } catch (Exception ex) {
            Util.log("LocalDatabaseHandler", ex.getMessage(), ex);
        }
    }

    /**
     * RESOURCE_PIN_CODE_DELIVERY_STATUS names the _TO_RESOURCE column.
     */
    public static final String RESOURCE_PIN_CODE_FK = "FOREIGN_KEY_RESOURCE_PIN_CODE";
    public static final String RESOURCE_PIN_CODE_COLUMN = "KEY_RESOURCE_PIN_CODE_CONTENT";
    public static final String RESOURCE_PIN_CODE_VERSION_COLUMN = "KEY_RESOURCE_PIN_CODE_VERSION";
    public static final String RESOURCE_PIN_CODE_DELIVERY_STATUS = "KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS_TO_RESOURCE";

    /**
     * Also used by clearAll, clearAllTables and deleteResource.
     */
    public static final String TABLE_RESOURCE_PIN_CODE = "TABLE_RESOURCE_PIN_CODE";
    /**
     * Save the pin codes of a resource device, one row per pin code
     * @param resourcePinCodeConfig  data model of resource pin code
     * @param deliveryStatus Delivery status of the pin codes to the resource
     */
    public void saveResourcePinCode(ItemGroup resourcePinCodeConfig, String deliveryStatus) {
        // Writes the _TO_RESOURCE status, which getPinCodes filters on; like savePinCodes it
        // inserts first and updates the row matching resource, version and content only when the
        // insert is reported as ignored.
        try{
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            if (hasTable(TABLE_RESOURCE_PIN_CODE)) {
                for (String pinCode: resourcePinCodeConfig.getValues()) {
                    values.put(RESOURCE_PIN_CODE_FK, resourcePinCodeConfig.getReference());
                    values.put(RESOURCE_PIN_CODE_COLUMN, pinCode);
                    values.put(RESOURCE_PIN_CODE_VERSION_COLUMN, resourcePinCodeConfig.getSummary());
                    values.put(RESOURCE_PIN_CODE_DELIVERY_STATUS, deliveryStatus);

                    int cmdResponseResult = (int) db.insertWithOnConflict(TABLE_RESOURCE_PIN_CODE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                    if (cmdResponseResult == -1) {
                        db.update(TABLE_RESOURCE_PIN_CODE, values,
                                RESOURCE_PIN_CODE_FK + "=? AND " +
                                RESOURCE_PIN_CODE_VERSION_COLUMN + "=? AND " + RESOURCE_PIN_CODE_COLUMN + "=?",
                                new String[]{ resourcePinCodeConfig.getReference(), resourcePinCodeConfig.getSummary(), pinCode });
                    }
                }
            }
        } catch (Exception ex) {
            Util.log("LocalDatabaseHandler", ex.getMessage(), ex);
        }
    }

    private boolean hasColumn(SQLiteDatabase db, String tableName, String columnName) {
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
        boolean hasColumn = false;
        cursor.moveToFirst();
        do {
            String name = cursor.getString(1);
            if (name.equals(columnName)) {
                hasColumn = true;
            }
        } while(cursor.moveToNext());

        cursor.close();
        return hasColumn;
    }

    /**
     * Deletes every TLV of one update request, matching the request id by its decimal string;
     * errors are logged and not rethrown, which lets deleteUpdateRequest continue after a failure
     * here.
     */
    public void deleteConfigTlvByUpdateRequestId(long updateRequestId) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete(
                    "TABLE_RESOURCE_CONFIG_TLV",
                    "FOREIGN_KEY_RESOURCE_RESOURCE_CONFIG_TLV_UPDATE_REQUEST_ID" + "=? ",
                    new String[] {String.valueOf(updateRequestId)});

        } catch (Exception ex) {
            Util.log("LocalDatabaseHandler", ex.getMessage(), ex);
        }
    }

    /**
     * Clears only the resource table and its six child tables, children first; user data, personal
     * data, accounts and the installation and update tables are kept, unlike clearAll.
     */
    public void clearAllTables() {
        try{
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("TABLE_USER_RESOURCES_TOKEN", null, null);
            db.delete(TABLE_RESOURCE_MAINTENANCE_DATA, null, null);
            db.delete(TABLE_RESOURCE_PIN_CODE, null, null);
            db.delete(TABLE_RESOURCE_ACCESS_LOG, null, null);
            db.delete(TABLE_DEVICE_INFO, null, null);
            db.delete(TABLE_RESOURCE_BLACK_LIST, null, null);
            db.delete("TABLE_USER_RESOURCES", null, null);

        } catch (Exception ex) {
            Util.log("LocalDatabaseHandler", ex.getMessage(), ex);
        }
    }

    /**
     * Deletes nothing unless the stored type equals the given one; getUserResourceType returns 0
     * for a missing resource, so passing 0 for an unknown id only runs deletes that match no row.
     * Example: a resource stored with type 1 and a call with type 2 leaves everything in place.
     * The six child tables are cleared before the resource row because they reference its id.
     */
    public void deleteResource(String resourceId, int resourceType) {
        int currentResourceType = getUserResourceType(resourceId);
        if (currentResourceType == resourceType) {
            try{
                SQLiteDatabase db = this.getWritableDatabase();
                db.delete("TABLE_USER_RESOURCES_TOKEN", "FOREIGN_KEY_USER_RESOURCE_TOKEN" + "=?", new String[] {resourceId});
                db.delete(TABLE_RESOURCE_MAINTENANCE_DATA, RESOURCE_MAINTENANCE_DATA_FK + "=?", new String[] {resourceId});
                db.delete(TABLE_RESOURCE_PIN_CODE, RESOURCE_PIN_CODE_FK + "=?", new String[] {resourceId});
                db.delete(TABLE_RESOURCE_ACCESS_LOG, RESOURCE_ACCESS_LOG_FK + "=?", new String[] {resourceId});
                db.delete(TABLE_DEVICE_INFO, DEVICE_INFO_FK + "=?", new String[] {resourceId});
                db.delete(TABLE_RESOURCE_BLACK_LIST, RESOURCE_BLACK_LIST_FK + "=?", new String[] {resourceId});
                db.delete("TABLE_USER_RESOURCES", "KEY_USER_RESOURCE_ID" + "=?", new String[] {resourceId});

            } catch (Exception ex) {
                Util.log("LocalDatabaseHandler", ex.getMessage(), ex);
            }
        }

    }
}
