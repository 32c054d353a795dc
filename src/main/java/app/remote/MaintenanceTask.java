/*
 * Uploads a batch of maintenance event logs for one resource and records the delivery outcome of
 * each log in the local repository. The constructor takes the resource id and serial number from
 * the first log and looks up the card-settings status and the owning account id. buildBody merges
 * the logs' id lists into one JSON body. request posts it and, by status, marks every log
 * delivered or not delivered, deleting delivered data on 200. The result string goes to the
 * callback and the log.
 */
package app.remote;

import database.AppRepository;
import database.CardSettings;
import database.DbResource;
import database.EventLog;
import fi.oblenex.service.OblenexService;
import fi.oblenex.service.common.Util;
import app.prefs.SettingsStore;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MaintenanceTask extends ServerTask {

    private final AppRepository store;
    private final List<EventLog> logs;
    private final String token;
    private final String serialNumber;
    private final MaintenanceCallback callback;
    private final CardSettings statusSource;
    private int orgId;
    private DbResource resource;


    /**
     * The list must hold at least one log, since index 0 is read here; every log in the batch is
     * reported under that first log's resource id and serial number.
     */
    MaintenanceTask(MaintenanceCallback callback, List<EventLog> logs) {
        store = AppRepository.getInstance(Util.getContext());
        token = logs.get(0).getResourceId();
        this.callback = callback;
        serialNumber = logs.get(0).getSerialNr();
        this.logs = logs;
        statusSource = store.getResourceAccessLog(token);
        resource = store.getUserResource(token);
        orgId = resource.getAccountId();
    }


    /**
     * Each log's data is treated as a bracketed comma list: brackets are stripped and items split
     * on commas. Items spelled "null" and ids already seen in any earlier log are skipped, so logs
     * "[a,b]" and "[b,null,c]" give logs ["a","b","c"]. The logs key is rewritten on every pass,
     * and since logArray keeps growing, the last write carries all ids. The remaining fields are
     * written only on the last pass and are taken from the last log.
     */
    private JSONObject buildBody() {
        JSONObject body = new JSONObject();
        JSONArray logArray = new JSONArray();
        List<String> idList = new ArrayList<>();
        try {
            //get status from card settings table
            String status = Util.toPermissionResultName(statusSource.getInterval());
            for (int i = 0; i < logs.size(); i++) {
                Util.log("AsyncMaintenance", "Processing log " + logs.get(i));
                //get list of logs for the particular uid
                String logList = logs.get(i).getData();
                //remove extra [] characters from string
                logList = logList.replaceAll("[\\[\\]]", "");
                //convert String to list
                List<String> items = Arrays.asList(logList.split(","));
                for (String item : items) {
                    assert item != null;
                    if (!item.equals("null") && !idList.contains(item)) {
                        logArray.put(item);
                        //add already added ids so same id does not get added again
                        idList.add(item);
                    }
                }
                //send string in request body to server
                if (logArray.length() == 0) {
                    // With no ids at all, battery level goes out as the number 0 when unknown or
                    // as text otherwise, and alarm is added, as true, only when the last log has a
                    // non-null alarm value.
                    body.put("logs", new JSONArray());
                    if (i == logs.size() - 1) {
                        body.put("serialNumber", serialNumber);
                        if (logs.get(i).getBatteryLevel() == null) {
                            body.put("batteryLevel", 0);
                        } else {
                            body.put("batteryLevel", logs.get(i).getBatteryLevel() + "");
                        }
                        if (logs.get(i).getAlarm() != null) {
                            body.put("alarm", true);
                        }
                        // The resource id is kept as Base64 and sent as uppercase hex.
                        body.put("resourceId", Util.base64ToHex(token).toUpperCase());
                        body.put("status", status);
                    }
                } else {
                    // With ids present, battery level and alarm are always sent as text, so a null
                    // value is sent as the string "null".
                    body.put("logs", logArray);
                    if (i == logs.size() - 1) {
                        body.put("serialNumber", serialNumber);
                        body.put("batteryLevel", logs.get(i).getBatteryLevel() + "");
                        body.put("alarm", logs.get(i).getAlarm() + "");
                        body.put("resourceId", Util.base64ToHex(token).toUpperCase());
                        body.put("status", status);
                    }
                }
            }
        } catch (JSONException e) {
            Util.log("AsyncMaintenance", e.getMessage(), e);
        }
        return body;
    }

    @Override
    protected String request(URL... urls) {
        JsonHttpClient connection = new JsonHttpClient();
        JSONObject json = connection.request("POST", orgId, buildBody(), urls);

        // On 200 every log is first saved as DELIVERED with code 200 and the current time, then
        // the resource's maintenance data is deleted.
        if (json != null && json.has(String.valueOf(HttpURLConnection.HTTP_OK))) {
            // update the maintenance data in the local database
            for (EventLog record : logs) {
                store.saveResourceMaintenanceData(record, "DELIVERED", String.valueOf(HttpURLConnection.HTTP_OK), new Date().getTime());
            }
            // remove the delivered maintenance logs from local persistence
            store.deleteMaintenanceData(token);
            return String.valueOf(json);
        } else if ((json != null && (json.has(String.valueOf(HttpURLConnection.HTTP_GONE) ) || json.has(String.valueOf(HttpURLConnection.HTTP_NOT_FOUND) )))) {
            // invalid serial number
            // send an error report when diagnostics are enabled
            if (SettingsStore.getInstance().getBoolean("diagnostic.enabled")) {
                OblenexService.Debug.sendErrorReport("MAINTENANCE_ERROR_1_INVALID_SERIAL_NUMBER", true);
            }
            // counter tallies logs whose stored server error code is 404 or 410. On any log where
            // the running tally equals 4, the resource's 404 maintenance data is deleted. Every
            // log is then saved as NOT_DELIVERED with code 404, also when the server answered 410.
            int counter = 0;
            for (EventLog event : logs) {
                String responseCode = event.getServerErrorCode();
                if (responseCode.equals(String.valueOf(HttpURLConnection.HTTP_NOT_FOUND)) || responseCode.equals(String.valueOf(HttpURLConnection.HTTP_GONE))) {
                    ++counter;
                }
                if (counter == 4) {
                   store.deleteResourceMaintenanceData(token, String.valueOf(HttpURLConnection.HTTP_NOT_FOUND));
                }
                // update the maintenance data in the local database
                store.saveResourceMaintenanceData(event, "NOT_DELIVERED", String.valueOf(HttpURLConnection.HTTP_NOT_FOUND), new Date().getTime());

            }
            return String.valueOf(json);
        } else if (json != null && json.has(String.valueOf(HttpURLConnection.HTTP_FORBIDDEN))) {
            // access forbidden
            for (EventLog event : logs) {
                // 403, 401 and any other answer, including a null one, save each log as
                // NOT_DELIVERED with NO_RESPONSE_CODE and differ only in the returned result.
                store.saveResourceMaintenanceData(event, "NOT_DELIVERED", "NO_RESPONSE_CODE", new Date().getTime());
            }
            return "RESULT_ACCESS_FORBIDDEN";
        } else if (json != null && json.has(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED))) {
            // authentication token expired
            for (EventLog event : logs) {
                store.saveResourceMaintenanceData(event, "NOT_DELIVERED", "NO_RESPONSE_CODE", new Date().getTime());
            }
            return "RESULT_AUTH_TOKEN_EXPIRED";
        } else {
            // no usable response
            for (EventLog event : logs) {
                store.saveResourceMaintenanceData(event, "NOT_DELIVERED", "NO_RESPONSE_CODE", new Date().getTime());
            }
            return "RESULT_MAINTENANCE_FAILED";
        }
    }

    @Override
    protected void onResult(String result) {
        callback.onResult(result);
        Util.log("AsyncMaintenance", result);
    }

    interface MaintenanceCallback {
        void onResult(String result);
    }
}
