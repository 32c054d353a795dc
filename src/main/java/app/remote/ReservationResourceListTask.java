/*
 * Fetches the list of reservable resources for a caller-chosen role account id and returns the
 * array as JSON text. No request body is sent. On 200 the result is the reserialized array;
 * otherwise it is one of the forbidden, expired-token or failure code strings, and onResult only
 * logs it.
 */
package app.remote;

import fi.oblenex.service.common.Util;

import java.net.URL;

import app.logic.JsonFailureException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReservationResourceListTask extends ServerTask {
    private final int roleId;

    ReservationResourceListTask(int roleId) {
        this.roleId = roleId;
    }

    @Override
    protected String request(final URL... params) {
        try {
        final JsonHttpClient client = new JsonHttpClient();

        final int http200 = 200;
        final int http403 = 403;
        final int http401 = 401;
        final JSONObject resultObject = client.request("GET", roleId, null, params);

        if (resultObject != null && resultObject.has(String.valueOf(http200))) {
            // A body that is not a JSON array throws and ends in the failure result.
            JSONArray jsonArray = new JSONArray(resultObject.getString(String.valueOf(http200)));
            return String.valueOf(jsonArray);
        } else
            if (resultObject != null && resultObject.has(String.valueOf(http403))) { return "RESULT_ACCESS_FORBIDDEN"; }
            if (resultObject != null && resultObject.has(String.valueOf(http401))) { return "RESULT_AUTH_TOKEN_EXPIRED"; }

    } catch (final JSONException e) {
        Util.log("AsyncGetListOfReservationResources", "ERROR_GET_RESERVATION_RESOURCES_LIST", e);
        try {
            throw new JsonFailureException(e);
        } catch (final JsonFailureException e1) {
            Util.log("AsyncGetListOfReservationResources",e1.getMessage(),e1);
        }
    }
        return "RESULT_GET_RESERVATION_RESOURCES_FAILED";
}


    @Override
    protected void onResult(final String result) {
        Util.log("AsyncGetListOfReservationResources", String.valueOf(result));
    }
}
