package database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import fi.oblenex.service.common.Util;

import java.util.ArrayList;
import java.util.List;

// This file holds one section of the LocalDatabaseHandler class: methods that save, update and
// read back update requests, resource configurations, schedules, exceptions, user data and accounts.
// Members used here but declared in other sections:
//   public String getUserEmail()
abstract class LocalDatabaseHandler extends SQLiteOpenHelper {

    /**
     * Upserts one update request keyed on its timestamp, stored in KEY_UPDATE_REQ_ID. Any failure
     * is logged and swallowed, so the caller never learns whether the row was written.
     */
    public void saveResourceUpdateRequest(StoredSecret request) {
        try {

            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();

            // FOREIGN_KEY_UPDATE_REQ and KEY_UPDATE_LOCATION_ID both take getVersion(), so the two
            // columns always hold the same value for rows written here.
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

            // Logs how many rows the update touched; zero means the insert below is attempted.
            Util.log("LocalDatabaseHandler", "RESINV Num upd:" + updateReturnInt);

            // The update and the insert run outside a transaction. With CONFLICT_IGNORE, an insert
            // that hits a constraint is dropped silently and returns -1.
            if (updateReturnInt == 0) {
                db.insertWithOnConflict("TABLE_UPDATE_REQ_DETAILS", null, values,
                        SQLiteDatabase.CONFLICT_IGNORE);
            }

        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", "RESINV ERR" + e.getMessage(), e);
        }
    }

    /**
     * Upserts the configuration for one update request, matched on
     * FOREIGN_KEY_RESOURCE_UPDATE_REQ_ID. The resource id is stored as base64, while the four
     * config blobs are converted from base64 to hex before storage.
     */
    public void saveResourceUpdateConfig(TokenConfig tokenConfigs) {
        try {

            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();

            values.put("KEY_RESOURCE_UPDATE_ID", Util.toBase64(tokenConfigs.getResourceId()));
            values.put("FOREIGN_KEY_RESOURCE_UPDATE_REQ_ID", tokenConfigs.getRequestId());
            values.put("KEY_RESOURCE_OVERALL_UPDATE_STATUS", tokenConfigs.getKeyLabel());
            values.put("KEY_RESOURCE_UPDATE_SET_TIME", Util.base64ToHex(tokenConfigs.getConfigTime()));
            values.put("KEY_RESOURCE_UPDATE_TEST_TOKEN", Util.base64ToHex(tokenConfigs.getTestToken()));
            values.put("KEY_RESOURCE_UPDATE_DESFIRE_CONFIG", Util.base64ToHex(tokenConfigs.getDesfireConfig()));
            values.put("KEY_RESOURCE_UPDATE_BLE_CONFIG", Util.base64ToHex(tokenConfigs.getBleConfig()));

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
     * Update only: if no config row exists yet for requestId, nothing is written and no error is
     * raised.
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
     * Records one per-step result. Rows are matched on FOREIGN_KEY_RESOURCE_UPDATE_REQ_ID using
     * the resourceId argument.
     */
    public void updateResourceUpdateConfigStatus(long resourceId, int key, int res) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();

            // Putting the match key into values keeps values non-empty when key is outside 3–6.
            // SQLiteDatabase.update rejects empty values, so without this line those keys would
            // throw. It also ensures that a row created by the insert below carries the key.
            values.put("FOREIGN_KEY_RESOURCE_UPDATE_REQ_ID", resourceId);
            // Only keys 3, 4, 5 and 6 set a status column. For any other key the update rewrites
            // the key with its own value, or inserts a row that holds nothing but the key.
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
     * Insert only. A row that conflicts with an existing one is ignored, and the stored row keeps
     * its old values.
     */
    public void saveResourceUpdateChange(StoredSecret.ResourceUpdateChange resourceUpdateChange) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();

            values.put("KEY_RESOURCE_UPDATE_CHANGES_RESOURCE_ID", Util.toBase64(resourceUpdateChange.getResourceId()));
            values.put("FOREIGN_KEY_RESOURCE_UPDATE_CHANGES_REQ_ID", resourceUpdateChange.getRequestId());
            values.put("KEY_RESOURCE_UPDATE_CHANGE_TYPE", resourceUpdateChange.getChangeType());
            values.put("KEY_RESOURCE_UPDATE_CHANGE_FROM", resourceUpdateChange.getChangeFrom());
            values.put("KEY_RESOURCE_UPDATE_CHANGE_TO", resourceUpdateChange.getChangeTo());
            values.put("KEY_RESOURCE_UPDATE_CHANGES_OVERALL_STATUS", resourceUpdateChange.getOverallStatus());

            // Insert Row
            db.insertWithOnConflict("TABLE_RESOURCE_UPDATE_CHANGES", null, values, SQLiteDatabase.CONFLICT_IGNORE);

        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * Insert only with CONFLICT_IGNORE, so a repeated key part never overwrites the row already
     * stored.
     */
    public void saveKeyPart(TokenConfig.KeyPart keyPart) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();

            values.put("KEY_RESOURCE_CONFIG_TLV_RESOURCE_ID", Util.toBase64(keyPart.getWrappedKey()));
            values.put("FOREIGN_KEY_RESOURCE_RESOURCE_CONFIG_TLV_UPDATE_REQUEST_ID", keyPart.getValidFrom());
            values.put("KEY_RESOURCE_CONFIG_TLV_ID", keyPart.getValidUntil());
            values.put("KEY_RESOURCE_CONFIG_TLV_ORDER_NUMBER", keyPart.getRevision());
            values.put("KEY_RESOURCE_CONFIG_TLV", Util.base64ToHex(keyPart.getSalt()));
            values.put("KEY_RESOURCE_CONFIG_TLV_DELIVERY_RECEIPT_FROM_RESOURCE", keyPart.getAlias());
            values.put("KEY_RESOURCE_CONFIG_TLV_DELIVERY_STATUS_TO_SERVER", keyPart.getKind());

            // Insert Row
            db.insertWithOnConflict("TABLE_RESOURCE_CONFIG_TLV", null, values, SQLiteDatabase.CONFLICT_IGNORE);

        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * Upserts a schedule rule keyed on the current user's email plus schedule id (getIndex) and
     * rule id (getTotal). Two rules of one schedule are therefore separate rows.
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
     * Returns an empty list when no id matches, and null when any exception occurs, so callers
     * must handle both cases. Every returned schedule is given the same resourceExceptions list
     * instance, so a change through one schedule shows in all of them.
     */
    public List<DeviceGroup> getResourceSchedules(List<String> resourceSchedulesIds, List<DeviceEntry> resourceExceptions) {
        try {
            List<DeviceGroup> resourceSchedules = new ArrayList<>();
            // The cursor indices below follow this column order. Column 0 is selected but never
            // read, so reordering the list shifts every getInt/getString index.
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

            // With an empty id list the clause becomes "IN ()". SQLite accepts this and matches no
            // rows, so an empty list is returned.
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

                    // Rows whose schedule id reads as 0 are skipped, not returned.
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
     * Upserts an exception keyed on user email, group id (getVersion) and day id (getSlot). The
     * end time is stored as String.valueOf(getKeyData()).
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
     * Filters on KEY_RESOURCE_EXCEPTION_DAY_ID, not on the group id. The result is sorted by the
     * date column as text. As in getResourceSchedules, the method returns an empty list when
     * nothing matches and null on any exception.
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
                    // Column 1 is the group id and column 2 the day id. They are put back through
                    // setVersion and setSlot, mirroring how saveResourceException stored them.
                    int excId = c.getInt(1);
                    int exceptionId = c.getInt(2);
                    int accountId = c.getInt(3);
                    String description = c.getString(4);
                    String day = c.getString(5);
                    String fromE = c.getString(6);
                    String toE = c.getString(7);

                    // Rows whose group id reads as 0 are dropped.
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
     * Builds the bind markers for an IN clause: count 3 gives "?,?,?", and count 0 gives "".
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
     * Each id is trimmed, then every '[', '.' and ']' is removed. Splitting "[3, 5]" on commas
     * gives "[3" and " 5]", which become "3" and "5". "1.0" becomes "10". A null element becomes
     * the text "null". The array length always equals ids.size(), which keeps it in step with
     * inPlaceholders(ids.size()).
     */
    private static String[] inArgs(List<String> ids) {
        String[] args = new String[ids.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = String.valueOf(ids.get(i)).trim().replaceAll("[\\[.\\]]", "");
        }
        return args;
    }

    /**
     * Unlike the other savers, this one inserts first. It updates only when the insert returns -1,
     * which happens on an ignored conflict or an error. Rows are keyed on getDistrict(), stored as
     * FOREIGN_KEY_USER_PERSONAL_DATA.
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

            // The update matches every row whose FOREIGN_KEY_USER_PERSONAL_DATA equals
            // getDistrict(), not only the row that caused the conflict.
            if (res == -1)
                db.update("TABLE_USER_PERSONAL_DATA", values, "FOREIGN_KEY_USER_PERSONAL_DATA=?"
                        , new String[]{user.getDistrict()});
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * Upserts one account per user email and account id, so a user with several accounts gets one
     * row for each.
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

}
