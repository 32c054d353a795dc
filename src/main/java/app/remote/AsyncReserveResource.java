/*
 * Asks the server to reserve a resource for a time window under the ROLE_USER account and hands
 * the outcome to a listener. The constructor stores the id and the window, and looks up the
 * account id in the repository. request() posts the resource id in hex together with the start and
 * end times. On a 200 the result is the server's JSON body as a string, so the listener must tell
 * it apart from the RESULT_ codes.
 */
package app.remote;

import database.AppRepository;
import database.DbResource;
import fi.oblenex.service.common.Util;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Making a resource reservation call to the server.
 */

public class AsyncReserveResource extends ServerTask {

    private ReserveResultListener callback;
    /**
     * Resource id in base64. It is converted to hex only when the body is built.
     */
    private String resourceId;
    private int accountId;
    /**
     * Start and end are sent as given, and their order is not checked here.
     */
    private long startTime;
    private long endTime;
    private DbResource resource;


    AsyncReserveResource(final ReserveResultListener callback, final String resourceId, final long startTime, final long endTime) {

        this.callback = callback;
        this.resourceId = resourceId;
        this.startTime = startTime;
        this.endTime = endTime;

        this.resource  = AppRepository.getInstance(Util.getContext()).getUserResource(resourceId);
        this.accountId = AppRepository.getInstance(Util.getContext()).getUserAccountId("ROLE_USER");
    }

    private JSONObject buildRequestBody() {

        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("resourceId", Util.base64ToHex(resourceId));
            requestBody.put("startTime", startTime);
            requestBody.put("endTime", endTime);

        } catch (JSONException e) {
            Util.log("AsyncReserveResource", e.getMessage(), e);
        }
        return requestBody;
    }

    @Override
    protected String request(URL... urls) {
        try {

            JsonHttpClient connection = new JsonHttpClient();
            Util.log("AsyncReserveResource", "Account Id in the AsyncResourceReservation call : " + accountId);
            final JSONObject response = connection.request("POST", accountId, buildRequestBody(), urls);

            if (response != null && response.has(String.valueOf(HttpURLConnection.HTTP_OK))) {
                // The 200 body is parsed and then turned back into a string. A body that is not
                // valid JSON throws and ends in the failure result.
                JSONObject json = new JSONObject(response.getString(String.valueOf((HttpURLConnection.HTTP_OK))));
                return String.valueOf(json);
            } else if (response != null && response.has(String.valueOf(HttpURLConnection.HTTP_FORBIDDEN))) {
                return "RESULT_ACCESS_FORBIDDEN";
            } else if (response != null && response.has(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED))) {
                return "RESULT_AUTH_TOKEN_EXPIRED";
            }

        } catch (JSONException e) {
            Util.log("AsyncReserveResource", "ERROR_RESOURCE_RESERVATION", e);
        }
        // Reached for a null response, other status codes, or a JSONException.
        return "RESULT_RESOURCE_RESERVATION_FAILED";
    }

    @Override
    protected void onResult(String result) {
        callback.onResult(result);
        Util.log("AsyncReserveResource", result);
    }

    interface ReserveResultListener {
        void onResult(String result);
    }
}
