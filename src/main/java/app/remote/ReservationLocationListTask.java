/*
 * Fetches reservation locations for the ROLE_USER account and returns the raw array text as the
 * task result. A locationId of 0 sends the GET with no body; any other value sends a body holding
 * that id. On 200 the result is the JSON array itself, so callers must tell it apart from the
 * result code strings returned for forbidden, expired-token and failure cases.
 */
package app.remote;

import fi.oblenex.service.common.Util;

import java.net.URL;

import app.logic.JsonFailureException;
import database.AppRepository;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReservationLocationListTask extends ServerTask {

    private int locationId;
    private final int userRoleId;

    ReservationLocationListTask(int locationId) {
        this.locationId = locationId;
        AppRepository store = AppRepository.getInstance(Util.getContext());
        userRoleId = store.getUserAccountId("ROLE_USER");
    }

    /**
     * A non-null key with an int value is not expected to make put fail; any JSONException is only
     * logged and the object is returned as built so far.
     */
    private JSONObject buildRequestBody() {
        final JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("locationId", locationId);
        } catch (final JSONException e) {
            Util.log("AsyncGetListOfReservationLocations",e.getMessage(),e);
        }

        return jsonObject;
    }

    @Override
    protected String request(final URL... params) {
        try {
        final JsonHttpClient client = new JsonHttpClient();

        final int http200 = 200;
        final int http403 = 403;
        final int http401 = 401;
        final JSONObject resultObject;
        // Zero means no location filter: no body is sent.
        if (locationId == 0) {
            resultObject = client.request("GET", userRoleId, null, params);
        } else {
            resultObject = client.request("GET", userRoleId, buildRequestBody(), params);
        }

        if (resultObject != null && resultObject.has(String.valueOf(http200))) {
            JSONArray jsonArray = new JSONArray(resultObject.getString(String.valueOf(http200)));

                // The body is parsed and reserialized, so a body that is not a JSON array throws
                // and gives the failure result; an empty list comes back as "[]".
                return String.valueOf(jsonArray);

        }
        if (resultObject != null && resultObject.has(String.valueOf(http403))) { return "RESULT_ACCESS_FORBIDDEN"; }
        if (resultObject != null && resultObject.has(String.valueOf(http401))) { return "RESULT_AUTH_TOKEN_EXPIRED"; }

    } catch (final JSONException e) {
        Util.log("AsyncGetListOfReservationLocations", "ERROR_GET_LOCATION_LIST_FOR_RESERVATION", e);
        try {
            throw new JsonFailureException(e);
        } catch (final JsonFailureException e1) {
            Util.log("AsyncGetListOfReservationLocations",e1.getMessage(),e1);
        }
    }
        return "RESULT_GET_LOCATION_LIST_FOR_RESERVATION_FAILED";
}

    @Override
    protected void onResult(final String result) {
        // Only logs; the whole array text is logged on success.
        Util.log("AsyncGetListOfReservationLocations", String.valueOf(result));
    }
}
