/*
 * Sends a reserved resource's status and scan record to the server with PUT and maps the keyed
 * answer to a result string. The constructor loads the stored resource to take its account id,
 * which becomes the client's second argument. No local state changes on any outcome, and onResult
 * only forwards the string to the listener, without the logging the other tasks do.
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
 * Sends the status of a reserved resource together with its scan record to the server.
 */
public class UpdateResourceReservationStatusTask extends ServerTask {
    private ResultListener listener;
    private String resourceId;
    private String status;
    private String scanRecord;
    private DbResource reservation;
    private int resourceVersion;

    UpdateResourceReservationStatusTask(ResultListener listener, String resourceId, String status,
										String scanRecord) {
        this.listener = listener;
        this.resourceId = resourceId;
        this.status = status;
        this.scanRecord = scanRecord;
        // Looked up on the constructing thread; getAccountId is called immediately, so the
        // resource must already be stored.
        this.reservation = AppRepository.getInstance(Util.getContext()).getUserResource(resourceId);
        resourceVersion = reservation.getAccountId();
    }

    private JSONObject buildBody() {
        JSONObject request = new JSONObject();
        try {
            // The base64 id is sent as hex, while status and scanRecord go unchanged.
            request.put("resourceId", Util.base64ToHex(resourceId));
            request.put("status", status);
            request.put("scanRecord", scanRecord);
        } catch (JSONException e) {
            Util.log("AsyncUpdateResourceReservationStatus", e.getMessage(), e);
        }

        return request;
    }

    @Override
    protected String request(URL... urls) {
        // The answer is a JSON object keyed by the status code as text, or null when there is no
        // response.
        JSONObject connection = new JsonHttpClient().request("PUT", resourceVersion,
                buildBody(), urls);

        // Success only returns a string; unlike the confirm and continue tasks, nothing in the
        // repository is updated.
        if (connection != null && connection.has(String.valueOf(HttpURLConnection.HTTP_OK))) {
            return "RESULT_UPDATE_RESOURCE_RESERVATION_STATUS_SUCCESSFUL";
        }
        else if (connection != null && connection.has(String.valueOf(HttpURLConnection.HTTP_FORBIDDEN))) {
            return "RESULT_ACCESS_FORBIDDEN";
        }
        else if (connection != null && connection.has(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED))) {
            return "RESULT_AUTH_TOKEN_EXPIRED";
        }
        else {
            // Covers a null client result and any status key other than 200, 403 and 401.
            return "RESULT_UPDATE_RESOURCE_RESERVATION_STATUS_FAILED";
        }
    }

    @Override
    protected void onResult(String result) {
        listener.onResult(result);
    }

    interface ResultListener {
        void onResult(String result);
    }
}
