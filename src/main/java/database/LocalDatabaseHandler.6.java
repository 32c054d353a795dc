package database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import fi.oblenex.service.common.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract base that reads and writes the resource, PIN code, black list, event log, account and
 * device info tables. Every public method catches any exception and only logs it. Writers then
 * return silently, and readers return null rather than an empty result.
 */
abstract class LocalDatabaseHandler extends SQLiteOpenHelper {

    /**
     * Clears pending update data while keeping every row whose overall status is TESTING. The
     * config TLV table has no such column and is emptied completely. The deletes run one by one
     * with no transaction, so if one throws, the earlier deletes stay done and the later ones are
     * skipped.
     */
    public void clearUpdateData(){
        try {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();

            // With "!= ?", a row whose status column is NULL compares as unknown in SQL and is
            // kept, not deleted. The same applies to the other two filtered deletes.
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
     * Returns the PIN codes for one resource that have not yet been delivered to the resource.
     * Each row becomes its own ItemGroup holding a single code, with the version in the summary.
     * Returns an empty list when nothing matches, and null if the query fails.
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

            // Only the to-resource delivery status is filtered here. The other delivery status
            // column is not checked, unlike in getDeliveredPinCodes.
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
                    // Column 0 is the primary id. Rows where it reads as null are skipped.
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
     * Deletes every code stored under the given resource and version, not a single code.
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
     * Upsert keyed on username plus resource id. It tries an UPDATE first and only INSERTs when no
     * row matched. Each column is filled from the getter shown beside it, even where the names
     * differ.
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

            // With CONFLICT_IGNORE, an insert that violates a table constraint is dropped without
            // an exception, so nothing gets logged.
            if (count == 0){
                sqLiteDatabase.insertWithOnConflict("TABLE_USER_RESOURCES", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
            }
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * Sets the delivery status on device info rows of one resource. Rows are matched on every
     * stored field, so the argument order must mirror the column order used in getDeviceInfos:
     * label to serial number, owner to MAC address, address to firmware info, type to build hash.
     * If any field changed since the row was read, nothing is updated.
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
     * Removes only maintenance rows already marked DELIVERED, so undelivered event logs survive
     * for a later send.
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
     * Collects every undelivered black list entry of a resource into one ResourceSummary. Items
     * gets all contents. Title (version) and detail (delivery receipt) come from the last matching
     * row only. With no rows, items is empty and title and detail stay null.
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
     * Returns all maintenance rows of a resource whatever their delivery status, so callers see
     * both sent and pending logs.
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
     * Does nothing, without logging, when the black list table is missing. Each item is upserted
     * on resource, content and version, so saving the same list twice does not duplicate rows.
     */
    public void saveBlackList(ResourceSummary blackList, String deliveryStatus){
        try {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();

            if (hasTable("TABLE_RESOURCE_BLACK_LIST")){
                // One ContentValues is reused for every item. This is correct only because every
                // key is overwritten on each pass.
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
     * Returns codes whose delivery status is still NOT_DELIVERED while their to-resource status is
     * already DELIVERED. Both conditions must hold.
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
     * Updates every black list row with the given resource and version at once, because content is
     * not part of the match. The version and resource columns are rewritten with the same values
     * they were matched on.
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
     * Returns every account row with no filter. The id is read with getInt, while the null check
     * on it uses getString.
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
     * Reads undelivered device info rows. The resource id is written back into the serial field,
     * which is why updateDeviceInfoStatus matches FOREIGN_KEY_DEVICE_INFO against getSerial().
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
                        info.setAddress(cursor.getColumnName(5));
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
     * Insert-first upsert, the reverse of saveBlackList. A row is updated only when the insert
     * returned -1, which is what CONFLICT_IGNORE gives on a constraint conflict. Without a unique
     * constraint covering resource, version and content, the insert always succeeds and duplicates
     * accumulate.
     */
    public void savePinCodes(ItemGroup pinCodes, String deliveryStatus){
        try {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();

            if (hasTable("TABLE_RESOURCE_PIN_CODE")){
                // Reused across iterations. All four keys are reset every pass, so nothing carries
                // over from the previous code.
                ContentValues contentValues = new ContentValues();
                for (String codes : pinCodes.getValues()){
                    contentValues.put("FOREIGN_KEY_RESOURCE_PIN_CODE", pinCodes.getReference());
                    contentValues.put("KEY_RESOURCE_PIN_CODE_CONTENT", codes);
                    contentValues.put("KEY_RESOURCE_PIN_CODE_VERSION", pinCodes.getSummary());
                    contentValues.put("KEY_USER_RESOURCE_PIN_CODE_DELIVERY_STATUS", deliveryStatus);

                    // The row id is narrowed to int before comparing. For the -1 result this
                    // comparison does not change.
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
     * Marks every code of one resource and version with the given to-resource status. This is the
     * status that getPinCodes and getDeliveredPinCodes filter on.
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

}
