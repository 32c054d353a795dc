package database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import fi.oblenex.service.common.Util;

/**
 * Abstract SQLiteOpenHelper with the read and write helpers of the local database. The database
 * work in each public method runs inside a try that logs and swallows exceptions, so callers never
 * see a failure.
 */
abstract class LocalDatabaseHandler extends SQLiteOpenHelper {

    // Columns of local Android database
    public static final String USER_ACCOUNT_COLUMN_ID = "KEY_USER_ACCOUNT_ID";
    public static final String USER_ACCOUNT_NAME_COLUMN = "KEY_USER_ACCOUNT_NAME";
    public static final String USER_ACCOUNT_COUNTRY_COLUMN = "KEY_USER_ACCOUNT_COUNTRY";
    public static final String USER_ACCOUNT_CITY_COLUMN = "KEY_USER_ACCOUNT_CITY";
    public static final String USER_ACCOUNT_STREET_COLUMN = "KEY_USER_ACCOUNT_STREET_ADDRESS";
    public static final String USER_ACCOUNT_ZIPCODE_COLUMN = "KEY_USER_ACCOUNT_ZIP_CODE";
    public static final String USER_ACCOUNT_SUPPORT_EMAIL_COLUMN = "KEY_USER_ACCOUNT_SUPPORT_EMAIL";
    public static final String USER_ACCOUNT_SUPPORT_NUMBER_COLUMN = "KEY_USER_ACCOUNT_SUPPORT_NUMBER";
    public static final String USER_ACCOUNT_ROLE_COLUMN = "KEY_USER_ACCOUNT_ROLE";


    public static final String RESOURCE_ACCESS_LOG_FK = "FOREIGN_KEY_RESOURCE_ACCESS_LOG";
    public static final String RESOURCE_ACCESS_LOG_DATE_COLUMN = "KEY_RESOURCE_ACCESS_DATE_INT";
    public static final String RESOURCE_ACCESS_LOG_STATUS_COLUMN = "KEY_RESOURCE_ACCESS_STATUS_INT";
    public static final String RESOURCE_ACCESS_LOG_ERROR_REASON = "KEY_RESOURCE_ACCESS_ERROR_REASON";
    public static final String RESOURCE_ACCESS_LOG_MAINTENANCE_FAILED = "KEY_RESOURCE_ACCESS_IS_MAINTENANCE_FAILED";

    public static final String TABLE_RESOURCE_ACCESS_LOG = "TABLE_RESOURCE_ACCESS_LOG";

    /**
     * Returns an empty AccountInfo, not null, when no row matches; null comes back only after an
     * exception. If several rows match, the last one with a non-null id column wins.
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
                    // Rows whose id column is null are skipped. The getter indexes follow the
                    // order of the columns array above, so both must change together.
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
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(RESOURCE_ACCESS_LOG_FK, receivedTokenId);
            values.put(RESOURCE_ACCESS_LOG_DATE_COLUMN, accessTime);
            values.put(RESOURCE_ACCESS_LOG_STATUS_COLUMN, status);
            values.put(RESOURCE_ACCESS_LOG_ERROR_REASON, errorCode);
            // SQLite has no boolean type, so the flag is stored as 1 or 0.
            values.put(RESOURCE_ACCESS_LOG_MAINTENANCE_FAILED, (maintenanceFailedLocally) ? 1: 0);

            // With CONFLICT_IGNORE a blocked insert raises no exception and returns -1. Any -1
            // then falls through to an update of the row keyed by the token id, so a repeated
            // token overwrites its date, status, error reason and maintenance flag.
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
    public static final String DEVICE_INFO_SERIAL_NUMBER_COLUMN = "KEY_DEVICE_INFO_SERIAL_NUMBER";
    public static final String DEVICE_INFO_MAC_ADDRESS_COLUMN = "KEY_DEVICE_INFO_MAC_ADDRESS";
    public static final String DEVICE_INFO_FIRMWARE_INFO_COLUMN = "KEY_DEVICE_INFO_FIRMWARE_INFO";
    public static final String DEVICE_INFO_BUILD_HASH_COLUMN = "KEY_DEVICE_INFO_BUILD_HASH";
    public static final String DEVICE_INFO_PROTOCOL_COLUMN = "KEY_DEVICE_INFO_PROTOCOL_VERSION";
    public static final String DEVICE_INFO_DELIVERY_STATUS = "KEY_DEVICE_INFO_DELIVERY_STATUS";

    public static final String TABLE_DEVICE_INFO = "TABLE_DEVICE_INFO";
    /**
     * Save device info of a resource device; a matching row is updated, else a new one is inserted
     * @param resource Device info to store
     * @param deliveryStatus Delivery status of the device info
     */
    public void saveDeviceInfo(AssetRecord resource, String deliveryStatus) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // If the table does not exist, nothing is written and no error is logged.
            if (hasTable(TABLE_DEVICE_INFO)) {
                ContentValues values = new ContentValues();
                // Column and getter names do not line up. The FK column holds getSerial(), the
                // serial number column getLabel(), MAC getOwner(), firmware getAddress(), build
                // hash getType() and protocol getStatus(). isDeviceInfoUndelivered relies on the
                // same mapping.
                values.put(DEVICE_INFO_FK, resource.getSerial());
                values.put(DEVICE_INFO_SERIAL_NUMBER_COLUMN, resource.getLabel());
                values.put(DEVICE_INFO_MAC_ADDRESS_COLUMN, resource.getOwner());
                values.put(DEVICE_INFO_FIRMWARE_INFO_COLUMN, resource.getAddress());
                values.put(DEVICE_INFO_BUILD_HASH_COLUMN, resource.getType());
                values.put(DEVICE_INFO_PROTOCOL_COLUMN, resource.getStatus());
                values.put(DEVICE_INFO_DELIVERY_STATUS, deliveryStatus);

                // The key is FK, serial, MAC and firmware. A match overwrites build hash, protocol
                // and delivery status; a firmware change does not match, so it produces a new row.
                int rowAffected = db.update(TABLE_DEVICE_INFO, values,
                        DEVICE_INFO_FK + "=? AND " +
                        DEVICE_INFO_SERIAL_NUMBER_COLUMN + "=? AND " +
                        DEVICE_INFO_MAC_ADDRESS_COLUMN + "=? AND " +
                        DEVICE_INFO_FIRMWARE_INFO_COLUMN + "=?",
                        new String[]{resource.getSerial(), resource.getLabel(),
                                resource.getOwner(), resource.getAddress()});

                if (rowAffected == 0) {
                    // Reached only when nothing was updated. A constraint clash here leaves the
                    // table unchanged without an exception.
                    db.insertWithOnConflict(TABLE_DEVICE_INFO, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                }
            }
        } catch (Exception ex) {
            Util.log("LocalDatabaseHandler", "ResourceId or Serial number mismatch.");
            Util.log("LocalDatabaseHandler", ex.getMessage(), ex);
        }
    }

    /**
     * Returns true unless some row matching all five key columns has protocol equal to
     * getStatus(), firmware equal to getAddress(), build hash equal to getType() and status
     * "DELIVERED". On any exception it returns false, the same answer as delivered.
     */
    public boolean isDeviceInfoUndelivered(AssetRecord assetRecord) {
        try {
            // No matching row at all counts as undelivered.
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
                    // Rows with a null delivery status are ignored. A null protocol, firmware or
                    // build hash throws in equals and ends in the false return.
                    if (cursor.getString(0) != null) {
                        String deliveryStatus = cursor.getString(0);
                        String protocol = cursor.getString(1);
                        String firmware = cursor.getString(2);
                        String buildHash = cursor.getString(3);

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

    public static final String RESOURCE_MAINTENANCE_DATA_FK = "FOREIGN_KEY_RESOURCE_MAINTENANCE_DATA";
    public static final String RESOURCE_MAINTENANCE_DATA_SERIAL_NUMBER = "KEY_RESOURCE_SERIAL_NUMBER";
    public static final String RESOURCE_MAINTENANCE_DATA_BATTERY_LEVEL_COLUMN = "KEY_RESOURCE_BATTERY_LEVEL";
    public static final String RESOURCE_MAINTENANCE_DATA_ALARM_COLUMN = "KEY_RESOURCE_ALARM";
    public static final String RESOURCE_MAINTENANCE_LOG_COLUMN = "KEY_RESOURCE_EVENT_LOG";
    public static final String RESOURCE_MAINTENANCE_LOG_DELIVERY_STATUS = "KEY_RESOURCE_EVENT_LOG_DELIVERY_STATUS";
    public static final String RESOURCE_MAINTENANCE_LOG_SERVER_RESPONSE = "KEY_RESOURCE_EVENT_LOG_SERVER_ERROR_RESPONSE";
    public static final String RESOURCE_MAINTENANCE_LOG_SENDING_TIME = "KEY_RESOURCE_EVENT_LOG_SENDING_TIME";

    public static final String TABLE_RESOURCE_MAINTENANCE_DATA = "TABLE_RESOURCE_MAINTENANCE_DATA";
    /**
     * Save maintenance data of a resource device
     * @param resourceMaintenanceData Maintenance data of the resource device
     * @param deliveryStatus Delivery status of the event log
     * @param sendingError Failed reason.
     * @param timestamp Sending time
     */
    public void saveResourceMaintenanceData(EventLog resourceMaintenanceData, String deliveryStatus, String sendingError, long timestamp) {
        try{

            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            // If the table is absent, the call does nothing.
            if (hasTable(TABLE_RESOURCE_MAINTENANCE_DATA)) {
                values.put(RESOURCE_MAINTENANCE_DATA_FK, resourceMaintenanceData.getResourceId());
                values.put(RESOURCE_MAINTENANCE_DATA_SERIAL_NUMBER, resourceMaintenanceData.getSerialNr());
                values.put(RESOURCE_MAINTENANCE_DATA_BATTERY_LEVEL_COLUMN, resourceMaintenanceData.getBatteryLevel());
                values.put(RESOURCE_MAINTENANCE_DATA_ALARM_COLUMN, resourceMaintenanceData.getAlarm());
                values.put(RESOURCE_MAINTENANCE_LOG_COLUMN, resourceMaintenanceData.getData());
                values.put(RESOURCE_MAINTENANCE_LOG_DELIVERY_STATUS, deliveryStatus);
                values.put(RESOURCE_MAINTENANCE_LOG_SERVER_RESPONSE, sendingError);
                values.put(RESOURCE_MAINTENANCE_LOG_SENDING_TIME, timestamp);

                // The count is of updated rows; the key is resource id plus log data. The same log
                // text for a resource overwrites battery, alarm, delivery status, error response
                // and sending time, and anything else is inserted.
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

    public static final String RESOURCE_BLACK_LIST_FK = "FOREIGN_KEY_RESOURCE_BLACK_LIST";
    public static final String RESOURCE_BLACK_LIST_COLUMN = "KEY_RESOURCE_BLACK_LIST_CONTENT";
    public static final String RESOURCE_BLACK_LIST_VERSION_COLUMN = "KEY_RESOURCE_BLACK_LIST_VERSION";
    public static final String RESOURCE_BLACK_LIST_DELIVERY_STATUS = "KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_STATUS_TO_RESOURCE";
    public static final String RESOURCE_BLACK_LIST_RECEIPT_STATUS = "KEY_USER_RESOURCE_BLACK_LIST_DELIVERY_RECEIPT_FROM_RESOURCE";

    public static final String TABLE_RESOURCE_BLACK_LIST = "TABLE_RESOURCE_BLACK_LIST";
    /**
     * Save the token black list of a resource device, one row per listed token
     * @param resourceBlackListConfig Black list configuration
     * @param deliveryStatus Delivery status of the black list to the resource
     */
    public void saveResourceBlackList(ResourceSummary resourceBlackListConfig, String deliveryStatus) {
        try{
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            if (hasTable(TABLE_RESOURCE_BLACK_LIST)) {
                // One ContentValues is reused. Every key is put again on each pass, so no value
                // leaks from the previous token. An empty item list writes nothing.
                for (String tokenId: resourceBlackListConfig.getItems()) {

                    values.put(RESOURCE_BLACK_LIST_FK, resourceBlackListConfig.getCode());
                    values.put(RESOURCE_BLACK_LIST_COLUMN, tokenId);
                    values.put(RESOURCE_BLACK_LIST_VERSION_COLUMN, resourceBlackListConfig.getTitle());
                    values.put(RESOURCE_BLACK_LIST_RECEIPT_STATUS, resourceBlackListConfig.getDetail());
                    values.put(RESOURCE_BLACK_LIST_DELIVERY_STATUS, deliveryStatus);

                    // The key is code, token and version. A new version inserts fresh rows and
                    // leaves those of older versions in place.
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

    public static final String RESOURCE_PIN_CODE_FK = "FOREIGN_KEY_RESOURCE_PIN_CODE";
    public static final String RESOURCE_PIN_CODE_COLUMN = "KEY_RESOURCE_PIN_CODE_CONTENT";
    public static final String RESOURCE_PIN_CODE_VERSION_COLUMN = "KEY_RESOURCE_PIN_CODE_VERSION";
    public static final String RESOURCE_PIN_CODE_DELIVERY_STATUS = "KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS_TO_RESOURCE";

    public static final String TABLE_RESOURCE_PIN_CODE = "TABLE_RESOURCE_PIN_CODE";
    /**
     * Save the pin codes of a resource device, one row per pin code
     * @param resourcePinCodeConfig  data model of resource pin code
     * @param deliveryStatus Delivery status of the pin codes to the resource
     */
    public void saveResourcePinCode(ItemGroup resourcePinCodeConfig, String deliveryStatus) {
        try{
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            if (hasTable(TABLE_RESOURCE_PIN_CODE)) {
                // An empty value list writes nothing.
                for (String pinCode: resourcePinCodeConfig.getValues()) {
                    values.put(RESOURCE_PIN_CODE_FK, resourcePinCodeConfig.getReference());
                    values.put(RESOURCE_PIN_CODE_COLUMN, pinCode);
                    values.put(RESOURCE_PIN_CODE_VERSION_COLUMN, resourcePinCodeConfig.getSummary());
                    values.put(RESOURCE_PIN_CODE_DELIVERY_STATUS, deliveryStatus);

                    // Here the order is insert first, then update on -1. The update key is
                    // reference, version and pin code.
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

    public void deleteConfigTlvByUpdateRequestId(long updateRequestId) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // Table and column names are literals here, not constants of this class.
            db.delete(
                    "TABLE_RESOURCE_CONFIG_TLV",
                    "FOREIGN_KEY_RESOURCE_RESOURCE_CONFIG_TLV_UPDATE_REQUEST_ID" + "=? ",
                    new String[] {String.valueOf(updateRequestId)});

        } catch (Exception ex) {
            Util.log("LocalDatabaseHandler", ex.getMessage(), ex);
        }
    }

    /**
     * Deletes rows only; the tables themselves stay. The dependent tables are cleared before
     * TABLE_USER_RESOURCES, in the same order as deleteResource. There is no transaction, so one
     * failure stops the remaining deletes while earlier ones stay done.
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
     * Nothing is deleted unless the stored type of the resource equals resourceType. The type
     * lookup runs outside the try.
     */
    public void deleteResource(String resourceId, int resourceType) {
        int currentResourceType = getUserResourceType(resourceId);
        if (currentResourceType == resourceType) {
            try{
                SQLiteDatabase db = this.getWritableDatabase();
                // Every table is filtered on its own FK column holding the resource id.
                // TABLE_USER_RESOURCES goes last, keyed by KEY_USER_RESOURCE_ID.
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
