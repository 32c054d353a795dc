package database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import fi.oblenex.service.common.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for the app's SQLite access. Every method catches any Exception and logs it. Readers then
 * return null, writers return nothing, and deleteUpdateRequest returns false. So null from a
 * reader means failure, while "no data" comes back as an empty list or an unfilled object.
 */
abstract class LocalDatabaseHandler extends SQLiteOpenHelper{

    /**
     * Returns the row with the highest primary id for this code (LIMIT 1). With no row, the
     * CardSettings comes back with no setter called.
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
                    // Rows with a null primary id are skipped.
                    if (cursor.getString(0) != null)
                    {
                        accessLog.setLabel(code);
                        // Columns are read by position in the SELECT list, so reordering that list
                        // changes which value lands in each setter.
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
     * Lists entries for this code that are "NOT_DELIVERED" by the first status and "DELIVERED" by
     * the to-resource status, oldest version first.
     */
    public List<ResourceSummary> getResourceBlackList(String code) {
        try {
            List<ResourceSummary> resources = new ArrayList<ResourceSummary>();
            SQLiteDatabase db = this.getReadableDatabase();
            // A missing table yields an empty list instead of a query error.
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
                            // Each row becomes one ResourceSummary. Its list holds only the
                            // content column, the title is the version and the detail is the
                            // receipt, taken by position in the column array.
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
     * Upsert pattern: update rows matching owner value and encoded payload, and insert only if
     * none matched. CONFLICT_IGNORE makes a constraint clash on insert drop the row silently
     * instead of throwing.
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
            // The payload is encoded the same way as the stored column, so an identical token
            // updates in place rather than adding a duplicate.
            int count = db.update("TABLE_USER_RESOURCES_TOKEN", values, "FOREIGN_KEY_USER_RESOURCE_TOKEN" + "=?" + " AND " + "KEY_USER_RESOURCE_TOKEN" + "=?", new String[]{resourceToken.getValue(), Util.toBase64String(resourceToken.getPayload())});
            if (count == 0) {
                db.insertWithOnConflict("TABLE_USER_RESOURCES_TOKEN", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * Removes only the entry with this exact version for the code.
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
     * Removes every token for the code, whatever its payload.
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
     * Child rows are deleted for the request id whatever its status. The parent row is deleted
     * only when its status is "TESTING". True means that parent row was removed; a non-TESTING
     * request still loses its child rows and returns false.
     */
    public boolean deleteUpdateRequest(long requestId) {
        int num = 0;
        try {
            // The deletes are separate statements with no transaction. An exception part-way
            // leaves the earlier deletions applied, and the method returns false.
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("TABLE_RESOURCE_UPDATE_CONFIG_DATA", "FOREIGN_KEY_RESOURCE_UPDATE_REQ_ID" + " =?", new String[]{String.valueOf(requestId)});
            db.delete("TABLE_RESOURCE_UPDATE_CHANGES", "FOREIGN_KEY_RESOURCE_UPDATE_CHANGES_REQ_ID" + " =?", new String[]{String.valueOf(requestId)});
            deleteConfigTlvByUpdateRequestId(requestId);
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

    public void deleteNonTestingConfigurations() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // SQL "!=" is never true against NULL, so rows whose status is NULL survive along with
            // the "TESTING" ones.
            db.delete("TABLE_NEW_RESOURCE_CONFIGURATION_DATA", "KEY_NEW_RESOURCE_OVERALL_INSTALLATION_STATUS" + " != ?", new String[]{"TESTING"});
            db.delete("TABLE_INSTALLATION_REQ_DETAILS", "KEY_INSTALLATION_REQ_STATUS" + " != ?", new String[]{"TESTING"});
        } catch (Exception e) {
            Util.log("LocalDatabaseHandler", e.getMessage(), e);
        }
    }

    /**
     * Rows are scoped to the current user email plus the encoded payload. The count is stored as
     * text, which is the form updateInstallationRequestStatus and updateInstallationRequestDevice
     * match against.
     */
    public void saveInstallationRequest(ProfileRecord installationReq) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("FOREIGN_KEY_INSTALLATION_REQ", getUserEmail());
            values.put("KEY_INSTALLATION_REQ_RESOURCE_ID", Util.toBase64(installationReq.getPayload()));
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
     * Deletes only rows whose stored server error response equals message exactly.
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
     * Clears both tables completely, for every user and resource.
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
     * Update only: with no matching row for this user and request id, nothing is written.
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
     * Update only, with the same match as updateInstallationRequestStatus. Both columns are
     * overwritten, including with null.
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
     * One row per user email and model name, taken from getSubtitle. Booleans go through
     * ContentValues' Boolean overload.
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
     * Keyed by the encoded resource id alone, with no user column in the match. A second save for
     * the same id overwrites all blob columns.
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
     * configIndex picks the status column: 2 key update, 3 set time, 4 DESFire, 5 BLE, 6 resource
     * config. Any other index leaves only the key in values. The update then rewrites the key to
     * itself, or inserts a row holding just the key.
     */
    public void updateNewResourceStatus(String resourceId, int configIndex, int status) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            // resourceId is matched as given, so it must already be in the encoded form that
            // saveNewResourceConfiguration stores, Util.toBase64 of the id. A status that arrives
            // before the configuration inserts a partial row. The later save updates that same row
            // because it matches on the same key.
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
     * One row per user email and location id, both matched as text. Latitude, longitude and
     * pending updates are stored as their String.valueOf text. For example, 60.17 is stored as
     * "60.17".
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
            values.put("KEY_UPDATE_REQ_LOCATION_LATITUDE", String.valueOf(obj.getLatitude()));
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
}
