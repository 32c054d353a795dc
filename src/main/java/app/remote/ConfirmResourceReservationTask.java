/*
 * Tells the server whether a reservation of one resource succeeded and, when the server answers
 * 200, clears that resource's stored releasing time. The constructor reads from the local
 * repository on the caller's thread, and request later builds a JSON body with the hex form of the
 * id and the success flag. The result is one of four result strings, which onResult forwards to
 * the listener and logs.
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
 * Reports to the server whether a resource reservation succeeded.
 */
public class ConfirmResourceReservationTask extends ServerTask {
    private ResultListener listener;
    private String resourceId;
    private boolean success;
    private DbResource reservation;
    private int userRoleId;

    ConfirmResourceReservationTask(ResultListener listener, String resourceId, boolean success) {
        this.listener = listener;
        this.resourceId = resourceId;
        this.success = success;
        // Looked up on the constructing thread, before execute hands request to the handler
        // thread.
        this.reservation = AppRepository.getInstance(Util.getContext()).getUserResource(resourceId);
        // Fetched once per task and passed as the second argument of JsonHttpClient.request for
        // this call.
        userRoleId = AppRepository.getInstance(Util.getContext()).getUserAccountId("ROLE_USER");
    }

    private JSONObject buildBody() {
        JSONObject request = new JSONObject();
        try {
            // The id is kept locally in base64 and converted to hex for the server, e.g. base64
            // "qrs=" becomes hex "aabb".
            request.put("resourceId", Util.base64ToHex(resourceId));
            request.put("success", success);
        } catch (JSONException e) {
            Util.log("AsyncConfirmResourceReservation", e.getMessage(), e);
        }

        return request;
    }

    @Override
    protected String request(URL... urls) {
        // The client returns a JSON object keyed by the HTTP status code as text, e.g. "200", or
        // null when there is no response; the checks below test those keys in order.
        JSONObject connection = new JsonHttpClient().request("POST", userRoleId, buildBody(), urls);

        if (connection != null && connection.has(String.valueOf(HttpURLConnection.HTTP_OK))) {
            // Only a 200 answer clears the stored releasing time; a 403, a 401 or a failure leaves
            // it unchanged.
            AppRepository.getInstance(Util.getContext()).setReservationReleasingTime(resourceId, null);
            return "RESULT_CONFIRM_RESOURCE_RESERVATION_SUCCESSFUL";
        }
        else if (connection != null && connection.has(String.valueOf(HttpURLConnection.HTTP_FORBIDDEN))) {
            return "RESULT_ACCESS_FORBIDDEN";
        }
        else if (connection != null && connection.has(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED))) {
            return "RESULT_AUTH_TOKEN_EXPIRED";
        }
        else {
            // Covers a null client result and any status key other than 200, 403 and 401.
            return "RESULT_CONFIRM_RESOURCE_RESERVATION_FAILED";
        }
    }

    @Override
    protected void onResult(String result) {
        listener.onResult(result);
        Util.log("AsyncConfirmResourceReservation", result);
    }

    interface ResultListener {
        void onResult(String result);
    }
}
