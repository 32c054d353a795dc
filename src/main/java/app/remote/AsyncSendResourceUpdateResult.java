package app.remote;

import database.AppRepository;
import fi.oblenex.service.common.Util;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the status of a resource update ticket to the server under the ROLE_ADMIN account and logs
 * the result. The body holds only the ticket id and the status text. 200, 403 and 401 map to their
 * own results. Anything else, including a null response, gives the failure result.
 */
public class AsyncSendResourceUpdateResult extends ServerTask {

    private String status;
    /**
     * Sent as a JSON number.
     */
    private long ticketId;
    private int roleId;

   AsyncSendResourceUpdateResult(final long ticketId, final String status) {

        this.ticketId  = ticketId;
        this.status    = status;
        this.roleId = AppRepository.getInstance(Util.getContext()).getUserAccountId("ROLE_ADMIN");
    }

    private JSONObject buildRequestBody() {

        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("ticketId", ticketId);
            // The status text is passed through unchanged.
            requestBody.put("status", status);

        } catch (JSONException e) {
            Util.log("AsyncSendResourceUpdateResult", e.getMessage(), e);
        }
        return requestBody;
    }

    @Override
    protected String request(URL... urls) {
        final JSONObject response = new JsonHttpClient().request("POST", roleId, buildRequestBody(), urls);
        if (response != null && response.has(String.valueOf(HttpURLConnection.HTTP_OK))) {
            return "RESULT_SEND_RESOURCE_UPDATE_STATUS_SUCCESSFUL";
        } else if (response != null && response.has(String.valueOf(HttpURLConnection.HTTP_FORBIDDEN))) {
            return "RESULT_ACCESS_FORBIDDEN";
        } else if (response != null && response.has(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED))) {
            return "RESULT_AUTH_TOKEN_EXPIRED";
        }
        return "RESULT_SEND_RESOURCE_UPDATE_STATUS_FAILED";
    }

    @Override
    protected void onResult(String result) {
        // There is no callback; the result string is only logged.
        Util.log("AsyncSendResourceUpdateResult", result);
    }
}
