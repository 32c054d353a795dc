package app.remote;

import android.content.Context;

import fi.oblenex.service.common.Util;

import java.net.URL;

import app.logic.JsonFailureException;
import database.AppRepository;
import database.DeviceEntry;
import database.DeviceGroup;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads resource schedules and exception days and replaces the locally stored ones. A GET with
 * account id 0 returns an array; after clearing both stored sets, each entry's rules are saved as
 * DeviceGroup rows and its exception days as DeviceEntry rows. The task answers with a result code
 * that onResult passes to the callback and then logs.
 */
class ResourceScheduleTask extends ServerTask {

    private final ResourceScheduleCallback callback;

    private final AppRepository store;

    ResourceScheduleTask(final Context context, ResourceScheduleCallback callback) {
        this.callback = callback;
        store = AppRepository.getInstance(context);
    }

    @Override
    protected String request(URL... params) {
        try {
            final JsonHttpClient client = new JsonHttpClient();

            final int http200 = 200;
            final int http403 = 403;
            final int http401 = 401;
            final JSONObject resultObject;

            resultObject = client.request("GET", 0, null, params);

            if (resultObject != null && resultObject.has(String.valueOf(http200))) {
                String data =resultObject.getString(String.valueOf(http200));
                JSONArray jsonArray = new JSONArray(data);
                // The whole payload is logged.
                Util.log("AsyncGetResourceSchedule", " Resource schedule and exception day data received: " + jsonArray);
                // Both stored sets are cleared before parsing, so a JSONException partway through
                // leaves only the rows saved before it; an empty array leaves both empty.
                store.clearResourceExceptionsAndSchedules();
                if (jsonArray.length() > 0) {
                    for (int i = 0; i <jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // One DeviceGroup per entry is refilled and passed to saveResourceSchedule
                        // once per rule; the scheduleId set here stays the same for all of that
                        // entry's rules.
                        DeviceGroup lockScheduleDB = new DeviceGroup();
                        //Save resource schedule to database
                        lockScheduleDB.setIndex(jsonObject.optInt("scheduleId"));
                        // Null when "rules" is missing or not an array; the entry then contributes
                        // no schedule rows.
                        JSONArray rulesArray = jsonObject.optJSONArray("rules");
                        if(rulesArray != null && rulesArray.length()>0){
                            for(int j =0;j<rulesArray.length();j++){
                                JSONObject jsonObjectRules = rulesArray.optJSONObject(j);
                                // Each rule overwrites all rule fields on the shared object before
                                // the save call.
                                lockScheduleDB.setTotal(jsonObjectRules.optInt("id"));
                                lockScheduleDB.setTitle(jsonObjectRules.optString("name"));
                                lockScheduleDB.setSubtitle(jsonObjectRules.optString("fromDay"));
                                lockScheduleDB.setNote(jsonObjectRules.optString("toDay"));
                                lockScheduleDB.setFooter(jsonObjectRules.optString("fromTime"));
                                lockScheduleDB.setSummary(jsonObjectRules.optString("toTime"));
                                store.saveResourceSchedule(lockScheduleDB);
                            }
                        }
                        //Save resource exception day to database
                        DeviceEntry lockExceptionDB = new DeviceEntry();
                        lockExceptionDB.setVersion(jsonObject.optInt("exceptionGroupId"));
                        // A missing or non-array "exceptionDays" means no exception rows for this
                        // entry.
                        JSONArray exceptionDaysArray = jsonObject.optJSONArray("exceptionDays");
                        if(exceptionDaysArray != null && exceptionDaysArray.length() > 0){
                            for(int j = 0;j<exceptionDaysArray.length();j++){
                                JSONObject jsonObjectException = exceptionDaysArray.optJSONObject(j);
                                lockExceptionDB.setSlot(jsonObjectException.optInt("id"));
                                lockExceptionDB.setStatus(jsonObjectException.optInt("accountId"));
                                lockExceptionDB.setKeyName(jsonObjectException.optString("name"));
                                lockExceptionDB.setLabel(jsonObjectException.optString("exceptionDate"));
                                lockExceptionDB.setKeyValue(jsonObjectException.optString("fromTime"));
                                lockExceptionDB.setKeyData(jsonObjectException.optString("toTime"));
                                store.saveResourceException(lockExceptionDB);
                            }
                        }
                    }
                }
                // Reported as successful even when the array is empty.
                return "RESULT_GET_RESOURCE_SCHEDULE_SUCCESSFUL";
            } else
                if (resultObject != null && resultObject.has(String.valueOf(http403))) { return "RESULT_ACCESS_FORBIDDEN"; }
                if (resultObject != null && resultObject.has(String.valueOf(http401))) { return "RESULT_AUTH_TOKEN_EXPIRED"; }

        } catch (final JSONException e) {
            Util.log("AsyncGetResourceSchedule", "ERROR_GET_RESOURCE_SCHEDULE", e);
            try {
                throw new JsonFailureException(e);
            } catch (final JsonFailureException e1) {
                Util.log("AsyncGetResourceSchedule",e1.getMessage(),e1);
            }
        }
        return "RESULT_GET_RESOURCE_SCHEDULE_FAILED";
    }

    @Override
    protected void onResult(final String result) {
        // The callback receives the result code before it is logged; its return value is not used.
        callback.handle(result);
        Util.log("AsyncGetResourceSchedule", String.valueOf(result));
    }

    interface ResourceScheduleCallback{
        String handle(String data);
    }
}
