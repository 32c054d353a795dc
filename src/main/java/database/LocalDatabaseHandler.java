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
 * This class is abstract because SQLiteOpenHelper's onCreate and onUpgrade must come from a
 * subclass.
 */
abstract class LocalDatabaseHandler extends SQLiteOpenHelper {

    /**
     * Raising this number makes SQLiteOpenHelper run onUpgrade on existing databases. Lowering it
     * runs onDowngrade, which throws by default.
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
        // A null cursor factory means the default SQLiteCursor is used for every query.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Get resource tokens
     * @param resourceId resource id
     * @return ValidityWindow
     */
    private List<ValidityWindow> loadResourceTokens(String resourceId) {

        // The list is empty when no rows match and null when any step fails.
        List<ValidityWindow> resourceTokens;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String[] columns = {"KEY_USER_RESOURCE_TOKEN_NOT_BEFORE",
                    "KEY_USER_RESOURCE_TOKEN_NOT_AFTER",
                    "KEY_USER_RESOURCE_TOKEN"};
            Cursor cursor = db.query("TABLE_USER_RESOURCES_TOKEN", columns,
                    "FOREIGN_KEY_USER_RESOURCE_TOKEN=?",
                    new String[]{resourceId}, null, null, null, null);
            resourceTokens = new LinkedList<>();
            if (cursor.moveToFirst()) {
                do {
                    // Rows with a null NOT_BEFORE column are skipped. The other two columns are
                    // then read without a null check.
                    if (cursor.getString(0) != null) {
                        // Both bounds are stored as text holding epoch milliseconds. A non-numeric
                        // or null NOT_AFTER value makes parseLong throw, and the catch then
                        // returns null for the whole list rather than skipping that row.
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
            return null;
        }
        return resourceTokens;
    }

    /**
     * The result is empty when the resource has no token rows and null when any read or decode
     * fails.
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
                    // Rows whose token column is null are skipped entirely.
                    if (cursor.getString(0) != null) {
                        AuthToken authToken = new AuthToken ();
                        // The value is the serial number passed in, not a column, so every token
                        // in the list carries the same value.
                        authToken.setValue(resourceSerialNumber);
                        String token = cursor.getString(0);
                        // An empty string or the literal text "null" in the column both mean no
                        // payload, so neither is base64-decoded.
                        if(token.isEmpty() || token.equals("null")) {
                            authToken.setPayload((byte[])null);
                        } else {
                            authToken.setPayload(Util.base64Decode(token));
                        }
                        // Cursor indexes follow the columns array: 1 is NOT_BEFORE, 2 is
                        // NOT_AFTER, 3 is the MAC address, 4 is the schedule id and 5 is the
                        // exception group id. Reordering the array changes which field each setter
                        // receives.
                        authToken.setIssuer(cursor.getString(1));
                        authToken.setLabel(cursor.getString(2));
                        authToken.setOwner(cursor.getString(3));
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
        boolean found = false;
        // This call sits outside any try block, so an error opening the database propagates to the
        // caller, unlike in the other methods.
        SQLiteDatabase mDatabase = this.getReadableDatabase();
        if (tableName != null && mDatabase != null) {
            if (mDatabase.isOpen()) {
                // Counting only rows of type "table" in sqlite_master excludes views, indexes and
                // triggers that share the name. A null name never reaches the query and gives
                // false.
                Cursor cursor = mDatabase.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?",
                        new String[] {"table", tableName});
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

    public void saveUserRole(String userRole) {

        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("KEY_USER_ROLE", userRole);
            // With CONFLICT_IGNORE the insert returns -1 when a constraint rejects the new row.
            // The fallback update has no where clause, so it writes the role into every row of the
            // table.
            int status = (int) db.insertWithOnConflict("TABLE_OBLENEX_USER_DATA", null, values, SQLiteDatabase.CONFLICT_IGNORE);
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
        boolean isRequestedResource;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            isRequestedResource = false;
            String[] columns = {"KEY_USER_RESOURCES_PRIMARY_ID"};
            Cursor cursor = db.query("TABLE_USER_RESOURCES", columns,
                    "KEY_USER_RESOURCE_ID=?",
                    new String[]{resourceId}, null, null, null, null);

            // The result is true if at least one row has a non-null primary id. An error also
            // yields false, so false does not distinguish a missing resource from a failed query.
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
        // The result is null on any failure. Otherwise a TokenConfig is returned even when no row
        // matched.
        TokenConfig tokenConfig;
        try {
            // The TLVs are loaded before the main query. If that load fails it returns null, and
            // null is what setConfigTlvs receives.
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
            Cursor cursor = db.query("TABLE_RESOURCE_UPDATE_CONFIG_DATA", columns,
                    "FOREIGN_KEY_RESOURCE_UPDATE_REQ_ID=?",
                    new String[]{String.valueOf(resourceId)}, null, null, null, null);
            // Every matching row writes into the same TokenConfig, so the last row with a non-null
            // test token wins. Rows with a null test token leave it untouched, and
            // setDataAvailable(true) is only reached through such a row.
            if (cursor.moveToFirst()) {
                do {
                    String serialNumber = cursor.getString(1);
                    String testToken = cursor.getString(2);
                    String configSetTime = cursor.getString(3);
                    int configSetTimeStatus = cursor.getInt(4);
                    String desfireConfiguration = cursor.getString(5);
                    int desfireConfigurationStatus = cursor.getInt(6);
                    // Index 8 is the CONFIG_STATUS column. Index 7, the config itself, is not
                    // read; the config TLVs come from keyParts instead.
                    int resourceUpdate = cursor.getInt(8);
                    String bleConfiguration = cursor.getString(9);
                    int bleConfigurationStatus = cursor.getInt(10);
                    String overallUpdateStatus = cursor.getString(11);
                    if (testToken != null) {
                        // The serial number column is stored base64-encoded and becomes the
                        // resource id bytes.
                        tokenConfig.setResourceId(Util.base64Decode(serialNumber));
                        tokenConfig.setUpdateRequestId(resourceId);

                        if(testToken.isEmpty() || testToken.equals("null")) {
                            tokenConfig.setTestToken(null);
                        } else {
                            tokenConfig.setTestToken(testToken);
                        }

                        // Only testToken is null-checked. A null value in the set-time, DESFire or
                        // BLE column throws on isEmpty, and the method then returns null.
                        if(configSetTime.isEmpty() || configSetTime.equals("null")) {
                            tokenConfig.setSetTime(null);
                        } else {
                            tokenConfig.setSetTime(configSetTime);
                        }
                        tokenConfig.setSetTimeStatus(configSetTimeStatus);

                        if(desfireConfiguration.isEmpty() || desfireConfiguration.equals("null")) {
                            tokenConfig.setDesfireConfig(null);
                        } else {
                            tokenConfig.setDesfireConfig(desfireConfiguration);
                        }
                        tokenConfig.setDesfireConfigStatus(desfireConfigurationStatus);

                        tokenConfig.setConfigTlvs(keyParts);
                        tokenConfig.setConfigStatus(resourceUpdate);

                        if(bleConfiguration.isEmpty() || bleConfiguration.equals("null")) {
                            tokenConfig.setBleConfig((String)null);
                        } else {
                            tokenConfig.setBleConfig(bleConfiguration);
                        }
                        tokenConfig.setBleConfigStatus(bleConfigurationStatus);
                        tokenConfig.setOverallUpdateStatus(overallUpdateStatus);
                        tokenConfig.setDataAvailable(true);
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
        // The result is empty when the request has no TLV rows and null on any error.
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
                    // Rows with a null TLV are left out. The resource id column is base64-decoded,
                    // so it must hold base64 text.
                    if (tlvBlobData != null) {
                        TokenConfig.KeyPart keyPart = new TokenConfig.KeyPart();
                        keyPart.setResourceId(Util.base64Decode(resourceId));
                        keyPart.setUpdateRequestId(updateRequestId);
                        keyPart.setTlvId(tlvId);
                        keyPart.setOrderNumber(tlvOrderNumber);
                        keyPart.setTlv(tlvBlobData);
                        keyPart.setDeliveryReceipt(deliveryReceipt);
                        keyPart.setDeliveryStatus(deliveryStatus);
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




    public void setNewResourceInstallationStatus(String macAddress, String status) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("KEY_NEW_RESOURCE_OVERALL_INSTALLATION_STATUS", status);
            // Only existing rows for this MAC address are changed. No row is created when none
            // matches.
            db.update("TABLE_NEW_RESOURCE_CONFIGURATION_DATA", values,
                    "FOREIGN_KEY_NEW_RESOURCE_CONFIG=?",
                    new String[]{macAddress});
        } catch (Exception e){
            Util.log("LocalDatabaseHandler", e.getMessage(),e);
        }
    }

    public void setReservationReleasingTime(String hexDataSerialNumber, String lastNfcTime) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("KEY_USER_RESOURCE_RESERVATION_RELEASING_TIME", lastNfcTime);
            // Rows are matched on the resource id. Nothing is inserted when no resource matches.
            db.update("TABLE_USER_RESOURCES", values,
                    "KEY_USER_RESOURCE_ID=?",
                    new String[]{hexDataSerialNumber});
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(),e);
        }
    }

    public void setReservationPendingServerUpdate(String hexDataSerialNumber, String lastNfcStatus) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("KEY_USER_RESOURCE_RESERVATION_PENDING_SERVER_UPDATE", lastNfcStatus);
            // This only updates existing resource rows. With no match the call changes nothing and
            // reports nothing.
            db.update("TABLE_USER_RESOURCES", values,
                    "KEY_USER_RESOURCE_ID=?",
                    new String[]{hexDataSerialNumber});
        }
        catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
    }
    public String getAuthTokenJson(){
        // There are three outcomes: this marker when no row holds a token, null on any error, and
        // otherwise the value from the last row with a non-null token.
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


    public String getUserEmail() {
        // There are three outcomes: this marker when no row holds an email, null on any error, and
        // otherwise the last non-null value found.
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
     * All installation requests are returned regardless of status. The result is null if any row
     * fails to convert.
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
                    String resourceAdditinoalInfo = cursor.getString(7);
                    String resourceFirmwareInfo = cursor.getString(8);
                    String msg = cursor.getString(9);
                    String status = cursor.getString(10);
                    String manufacturer = cursor.getString(11);
                    String modelInfo = cursor.getString(12);
                    String accountName = cursor.getString(13);
                    // Rows without a resource id are skipped. The remaining rows have their
                    // resource id base64-decoded into bytes.
                    if (resourceId != null) {
                        ProfileRecord profileRecord = new ProfileRecord();
                        profileRecord.setResourceId(Util.base64Decode(resourceId));
                        // A null or non-numeric request id makes parseInt throw, which discards
                        // all records and returns null.
                        profileRecord.setInstallationRequestId(Integer.parseInt(installationRequestId));
                        profileRecord.setSerialNumber(serialNumber);
                        profileRecord.setMacAddress(macAddress);
                        profileRecord.setDoorId(doorId);
                        profileRecord.setDoorPositionDescription(doorPositionDescription);
                        profileRecord.setAdditionalInfo(resourceAdditinoalInfo);
                        profileRecord.setFirmwareInfo(resourceFirmwareInfo);
                        profileRecord.setMessage(msg);
                        profileRecord.setStatus(status);
                        profileRecord.setManufacturer(manufacturer);
                        profileRecord.setModelInfo(modelInfo);
                        profileRecord.setAccountName(accountName);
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

}
