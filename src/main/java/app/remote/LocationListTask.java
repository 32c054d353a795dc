/*
 * Fetches the location list for the account found under the ROLE_ADMIN role and replaces the
 * locally stored location updates with it. The HTTP client's answer is read as an object keyed by
 * the status code's decimal text, with the response body as that key's value. request maps 200,
 * 403 and 401 to result strings and turns every other outcome into the failed result. onResult
 * passes a result string to the callback and logs it.
 */
package app.remote;

import app.logic.JsonFailureException;
import database.AppRepository;
import database.LocationUpdate;
import fi.oblenex.service.common.Util;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationListTask extends ServerTask {

    private AppRepository store;
    private LocationListCallback callback;
    private int shopId;

    /**
     * The account id is read once, at construction, and is passed to the client as the second
     * argument of every request this task makes.
     */
    LocationListTask(LocationListCallback callback) {
        this.callback = callback;
        store = AppRepository.getInstance(Util.getContext());
        shopId = store.getUserAccountId("ROLE_ADMIN");
    }

    @Override
    protected String request(URL... urls) {
        try {
            JsonHttpClient connection = new JsonHttpClient();
            JSONObject json = connection.request("GET", shopId, null, urls);

            // A null answer, or one with none of the handled status keys (for example 500), skips
            // every branch and ends at the failed result.
            if (json != null && json.has(String.valueOf(HttpURLConnection.HTTP_OK))) {

                // Cleared only after the whole body has been parsed, so a body that is not an array
                // leaves the store as it was and returns FAILED.
                JSONArray array = new JSONArray(json.getString(String.valueOf(HttpURLConnection.HTTP_OK)));
                // Rows are collected here first; nothing is written until the loop over the whole
                // array ends without an exception.
                List<LocationUpdate> updates = new ArrayList<>();
                JSONObject jsonObject;
                LocationUpdate locationUpdate;

                for (int i = 0; i < array.length(); i++) {
                    jsonObject = array.getJSONObject(i);
                    locationUpdate = new LocationUpdate();

                    //locationId
                    int id = jsonObject.optInt("locationId");
                    // Missing keys don't throw: optInt gives 0 and optString gives an empty
                    // string, so a row with only a name is still saved.
                    locationUpdate.setLocationId(id);
                    //locationName
                    String locationName = jsonObject.optString("locationName");
                    locationUpdate.setLocationName(locationName);
                    //streetAddress
                    String streetAddress = jsonObject.optString("streetAddress");
                    locationUpdate.setStreetAddress(streetAddress);
                    //city
                    String city = jsonObject.optString("city");
                    locationUpdate.setCity(city);
                    //country
                    String country = jsonObject.optString("country");
                    locationUpdate.setCountry(country);
                    //latitude
                    double latitude = jsonObject.optDouble("latitude");
                    // optDouble yields NaN when latitude or longitude is missing or not numeric,
                    // and that NaN is stored as it is.
                    locationUpdate.setLatitude(latitude);
                    //longitude
                    double longitude = jsonObject.optDouble("longitude");
                    locationUpdate.setLongitude(longitude);
                    //zipCode
                    String zipCode = jsonObject.optString("zipCode");
                    locationUpdate.setZipCode(zipCode);
                    //pendingUpdates
                    locationUpdate.setPendingUpdates(jsonObject.optInt("pendingUpdates"));

                    //collect the data
                    updates.add(locationUpdate);
                }
                // The old set is cleared only here, after a full parse, and the new rows are then
                // saved in the array's order.
                store.clearResourceUpdates();
                for (LocationUpdate update : updates) {
                    store.saveUpdateRequestLocation(update);
                }
                return "RESULT_GET_RESOURCE_UPDATE_LOCATION_SUCCESSFUL";
            } else if (json != null && json.has(String.valueOf(HttpURLConnection.HTTP_FORBIDDEN))) {
                return "RESULT_ACCESS_FORBIDDEN";
            } else if (json != null && json.has(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED))) {
                return "RESULT_AUTH_TOKEN_EXPIRED";
            }
        } catch (JSONException e) {
            // The JSON error is logged twice, once directly and once wrapped, and the method then
            // falls through to the failed result.
            Util.log("AsyncGetResourceUpdateLocation", "ERROR_GET_RESOURCE_UPDATE_LOCATION", e);
            try {
                throw new JsonFailureException(e);
            } catch (JsonFailureException e1) {
                Util.log("AsyncGetResourceUpdateLocation", e1.getMessage(), e1);
            }
        }
        // Default return value
        return "RESULT_GET_RESOURCE_UPDATE_LOCATION_FAILED";
    }

    @Override
    protected void onResult(String result) {
        callback.onResult(result);
        Util.log("AsyncGetResourceUpdateLocation", String.valueOf(result));
    }

    interface LocationListCallback {
        void onResult(String result);
    }
}
