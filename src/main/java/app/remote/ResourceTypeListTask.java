/*
 * Downloads the list of resource types and replaces the stored list with it. No callback is taken
 * and onResult only logs the result, so the stored types and the log are the only effects.
 */
package app.remote;

import app.logic.JsonFailureException;
import database.AppRepository;
import database.AppSettings;
import fi.oblenex.service.common.Util;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceTypeListTask extends ServerTask {

    private AppRepository store;

    ResourceTypeListTask() {
        store = AppRepository.getInstance(Util.getContext());
    }

    @Override
    protected String request(URL... urls) {
        try {
            JsonHttpClient connection = new JsonHttpClient();
            // 0 is passed where the account-scoped tasks pass an account id.
            JSONObject json = connection.request("GET", 0, null, urls);

            if (json != null && json.has(String.valueOf(HttpURLConnection.HTTP_OK))) {

                JSONArray array = new JSONArray(json.getString(String.valueOf(HttpURLConnection.HTTP_OK)));

                // The old types are cleared once the body parses as an array but before the rows
                // are read. A row that is not an object therefore leaves the table cleared,
                // holding only the rows saved before it.
                store.clearResourceTypes();
                //fill the resource types
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    // Server keys go into AppSettings setters fixed by this code, for example
                    // hasBle into ShowHints and batteryPowered into Locked, and anything reading
                    // stored types must follow the same pairing. Missing booleans become false and
                    // missing strings empty.
                    AppSettings settings = new AppSettings();
                    settings.setTitle(jsonObject.optString("manufacturer"));
                    settings.setSubtitle(jsonObject.optString("name"));
                    settings.setDarkMode(jsonObject.optBoolean("softToken"));
                    settings.setAutoLock(jsonObject.optBoolean("sequence"));
                    settings.setShowHints(jsonObject.optBoolean("hasBle"));
                    settings.setAllowSync(jsonObject.optBoolean("hasNfc"));
                    settings.setPrimaryKey(jsonObject.optString("description"));
                    settings.setNotify(jsonObject.optBoolean("pinEnabled"));
                    settings.setDebug(jsonObject.optBoolean("canHaveAnyUserMode"));
                    settings.setSecondaryKey(jsonObject.optString("friendlyName"));
                    settings.setVerbose(jsonObject.optBoolean("wifiCapable"));
                    settings.setDescription(jsonObject.optString("resourcePictureURL"));
                    settings.setLocked(jsonObject.optBoolean("batteryPowered"));
                    Util.log("AsyncGetResourceTypeList", String.valueOf(array.get(i)));

                    store.saveResourceType(settings);
                }
                return "RESULT_GET_RESOURCE_TYPE_LIST_SUCCESSFUL";
            } else if (json != null && json.has(String.valueOf(HttpURLConnection.HTTP_FORBIDDEN))) {
                return "RESULT_ACCESS_FORBIDDEN";
            } else if (json != null && json.has(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED))) {
                return "RESULT_AUTH_TOKEN_EXPIRED";
            }
        } catch (JSONException e) {
            Util.log("AsyncGetResourceTypeList", "ERROR_GET_RESOURCE_TYPE_LIST", e);
            try {
                throw new JsonFailureException(e);
            } catch (JsonFailureException e1) {
                Util.log("AsyncGetResourceTypeList", e1.getMessage(), e1);
            }
        }
        // Default return value
        return "RESULT_GET_RESOURCE_TYPE_LIST_FAILED";
    }

    @Override
    protected void onResult(String result) {
        Util.log("AsyncGetResourceTypeList", String.valueOf(result));
    }
}
