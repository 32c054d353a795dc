package database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import fi.oblenex.service.common.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a SQLITE handler for local database.
 */
abstract class LocalDatabaseHandler extends SQLiteOpenHelper {

    /**
     * Always returns a TokenConfig when no exception occurs, even if no row matches. Only
     * setActive(true) shows that a row was actually read. Any exception, including a
     * NullPointerException from a null text column, makes the method return null instead. If
     * several rows match, each later row overwrites the fields set by the earlier one.
     */
    public TokenConfig getResourceUpdateConfig(String resourceId) {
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
                    // Cursor indices follow the order of the columns array. Moving or inserting a
                    // column name shifts every index below. Index 0 (primary id) and index 7
                    // (KEY_RESOURCE_UPDATE_CONFIG) are never read.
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

                    // Rows without a test token leave tokenConfig untouched.
                    if (testToken != null) {
                        // The query matches the encoded resourceId as stored, while the returned
                        // object holds the decoded bytes.
                        tokenConfig.setResourceId(Util.base64Decode(resourceId));
                        tokenConfig.setRequestId(resourceUpdateReqId);

                        // Both an empty string and the literal text "null" read back as a Java
                        // null. The same rule applies to setTime, desFireConfig and bleConfig.
                        // Those three are dereferenced without a null check, so a SQL NULL there
                        // ends in the catch block.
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

                        // The resource config is loaded through getResourceConfigTlvs by the
                        // request id rather than from column 7, so it follows the row's
                        // FOREIGN_KEY_RESOURCE_UPDATE_REQ_ID.
                        resourceConfig = getResourceConfigTlvs(resourceUpdateReqId);
                        tokenConfig.setResourceConfig(resourceConfig);
                        tokenConfig.setResourceConfigStatus(resourceConfigStatus);

                        if (bleConfig.isEmpty() || bleConfig.equals("null"))
                            tokenConfig.setBleConfig((String) null);
                        else
                            tokenConfig.setBleConfig(bleConfig);

                        tokenConfig.setBleConfigStatus(bleConfigStatus);

                        // The key label is taken from the last requested column,
                        // KEY_RESOURCE_OVERALL_UPDATE_STATUS.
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
     * Returns an empty list when no rows match and null on an exception. Rows with a null change
     * type are skipped.
     */
    public List<ResourceUpdate.ResourceUpdateChange> getResourceUpdateChanges(String resourceId) {
        List<ResourceUpdate.ResourceUpdateChange> resourceUpdateChangesList = null;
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
                        ResourceUpdate.ResourceUpdateChange updateChanges = new ResourceUpdate.ResourceUpdateChange();
                        updateChanges.setResourceId(Util.base64Decode(resourceId));
                        updateChanges.setRequestId(requestId);
                        updateChanges.setType(changeType);
                        updateChanges.setFrom(changeFrom);
                        updateChanges.setTo(changeTo);
                        updateChanges.setStatus(status);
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
     * Removes every black-list entry of the resource whatever its delivery status. Failures are
     * only logged.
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
     * Configuration rows for the resource are deleted whatever the installation status. This
     * happens before the TESTING check and is not undone when that check deletes nothing. The
     * method returns true only if at least one TESTING installation row was removed, and false on
     * any exception.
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
     * Keeps the last 10 access-log ids in the order the cursor returned them and deletes the rest
     * one row at a time. With no ORDER BY, "last" means SQLite's return order. For example, with
     * 13 rows the first 3 ids are deleted.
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
                List<String> retainList = new ArrayList<>(subList);
                // removeAll matches by value. Ids are primary keys, so only the 10 retained ids
                // drop out, leaving exactly the rows to delete.
                allRows.removeAll(retainList);

                // now this should contain only those list that need to be deleted.
                for (String accessLogId : allRows) {
                    String[] whereArgs = {resourceId, accessLogId};
                    db.delete("TABLE_RESOURCE_ACCESS_LOG", "FOREIGN_KEY_RESOURCE_ACCESS_LOG=? AND KEY_RESOURCE_ACCESS_LOG_PRIMARY_ID=?", whereArgs);
                }
            }
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    public void setLoginState(boolean loginState) {
        try {
            // decide whether to add or update login state info
            SQLiteDatabase db = this.getWritableDatabase();

            // insert or update user attributes
            ContentValues values = new ContentValues();
            values.put("KEY_LOGIN_STATE", String.valueOf(loginState));
            // With CONFLICT_IGNORE, a constraint conflict returns -1 instead of throwing.
            // Otherwise the result is the new row id, narrowed to int.
            int status = (int) db.insertWithOnConflict("TABLE_OBLENEX_USER_DATA",null, values, SQLiteDatabase.CONFLICT_IGNORE);

            // if not inserted then update data
            if (status == -1) {
                // A null where clause updates every row in the table, not just one.
                db.update("TABLE_OBLENEX_USER_DATA", values, null, null);
            }
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * The deletes run one by one without a transaction. An exception stops the remaining deletes
     * while earlier ones stay done. Access log, pin code and black list tables are not cleared
     * here.
     */
    public void clearAll() {
        try {
            // delete user profile and resource data
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("TABLE_USER_RESOURCES_TOKEN", null, null);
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

    public void updateUpdateRequestStatus(long requestId, String status) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            // update data in DB
            ContentValues values = new ContentValues();
            values.put("KEY_UPDATE_REQ_STATUS", status);

            String where = "KEY_UPDATE_REQ_ID=?";
            // The request id is bound as text because selection arguments are strings.
            String[] whereArgs = {String.valueOf(requestId)};
            db.update("TABLE_UPDATE_REQ_DETAILS", values, where, whereArgs);
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * Same update-related tables as in clearAll, leaving user and resource data in place.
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
     * Returns a group with an empty value list when nothing is pending, and null only on an
     * exception. Every undelivered content is collected, but the summary holds the version of the
     * last row read. It stays null if no row had content.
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
     * Access-log columns are mapped onto CardSettings fields. The date goes to timeout and the
     * status to retries. The error reason is read as an int into interval. A nonzero
     * maintenance-failed value becomes enabled. Column 5 is not read.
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
     * When several accounts share the role, the last row read wins. Zero is returned both when
     * none matches and on an exception, so callers cannot tell these apart.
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

    public void saveUserEmailAndToken(String userEmail, String authToken) {
        try {
            // decide whether to add or update token
            SQLiteDatabase db = this.getWritableDatabase();

            // insert or update user details
            ContentValues values = new ContentValues();
            values.put("KEY_USER_EMAIL", userEmail);
            values.put("KEY_AUTH_TOKEN_JSON", authToken);
            int status = (int) db.insertWithOnConflict("TABLE_OBLENEX_USER_DATA",null, values, SQLiteDatabase.CONFLICT_IGNORE);

            // if not inserted then update data
            if (status == -1) {
                // On conflict, only rows whose email equals userEmail are updated. If no row has
                // that email, nothing is stored.
                String whereClause = "KEY_USER_EMAIL=?";
                String[] whereArgs = {userEmail};
                db.update("TABLE_OBLENEX_USER_DATA", values, whereClause, whereArgs);
            }
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * A row is returned only when it is undelivered to the user and its delivery to the resource
     * is marked FAILED. Each row becomes its own group with a single value.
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
     * A null where clause overwrites every row. If the table is empty, nothing is inserted and
     * nothing is saved.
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
     * Rows come back sorted by the version column so entries can be applied in that order. The
     * version is placed in the title and the delivery receipt in the detail.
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

    public void clearResourceTypes() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("TABLE_RESOURCE_TYPE", null, null);
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
    }
}
