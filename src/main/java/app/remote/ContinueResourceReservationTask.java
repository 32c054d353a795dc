/*
 * Asks the server to continue the reservation of one resource and records in the repository
 * whether that update reached the server. The constructor loads the stored resource and keeps its
 * account id, which request then passes to the HTTP client together with a body holding only the
 * hex resource id. A 200 answer clears the pending-update marker. Every other outcome sets the
 * marker to the undelivered value, so the stored state shows that the continuation was not
 * accepted.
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
 * Asks the server to continue a resource reservation. If the server does not accept it, the
 * update is marked as undelivered.
 */
public class ContinueResourceReservationTask extends ServerTask {
    private ResultListener listener;
    private String resourceId;
    private DbResource reservation;
    private int reservationStatus;

    ContinueResourceReservationTask(ResultListener listener, String resourceId) {
        this.listener = listener;
        this.resourceId = resourceId;
        // Read on the constructing thread; getAccountId is called right after, so a stored
        // resource for this id is expected at construction time.
        this.reservation = AppRepository.getInstance(Util.getContext()).getUserResource(resourceId);
        reservationStatus = reservation.getAccountId();
    }

    private JSONObject buildBody() {
        JSONObject request = new JSONObject();
        try {
            // The stored base64 id is sent as hex, the same conversion the other reservation tasks
            // use.
            request.put("resourceId", Util.base64ToHex(resourceId));
        } catch (JSONException e) {
            Util.log("AsyncContinueResourceReservation", e.getMessage(), e);
        }

        return request;
    }

    @Override
    protected String request(URL... urls) {
        // The stored account id goes into the second argument of the client call; the answer is
        // keyed by the status code as text.
        JSONObject connection = new JsonHttpClient().request("POST",
                reservationStatus, buildBody(), urls);

        if (connection != null && connection.has(String.valueOf(HttpURLConnection.HTTP_OK))) {
            // Passing null clears any earlier undelivered marker once the server has accepted the
            // continuation.
            AppRepository.getInstance(Util.getContext()).setReservationPendingServerUpdate(resourceId, null);
            return "RESULT_CONTINUE_RESOURCE_RESERVATION_SUCCESSFUL";
        }
        else if (connection != null && connection.has(String.valueOf(HttpURLConnection.HTTP_FORBIDDEN))) {
            // The 403, the 401 and the generic failure branch all write the same marker; only the
            // returned result string differs.
            AppRepository.getInstance(Util.getContext()).setReservationPendingServerUpdate(resourceId, "UNDELIVERED_CONTINUE_RESOURCE_RESERVATION_UPDATE");
            return "RESULT_ACCESS_FORBIDDEN";
        }
        else if (connection != null && connection.has(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED))) {
            AppRepository.getInstance(Util.getContext()).setReservationPendingServerUpdate(resourceId, "UNDELIVERED_CONTINUE_RESOURCE_RESERVATION_UPDATE");
            return "RESULT_AUTH_TOKEN_EXPIRED";
        }
        else {
            // Reached both for a null client result and for any status key not checked above.
            AppRepository.getInstance(Util.getContext()).setReservationPendingServerUpdate(resourceId, "UNDELIVERED_CONTINUE_RESOURCE_RESERVATION_UPDATE");
            return "RESULT_CONTINUE_RESOURCE_RESERVATION_FAILED";
        }
    }

    @Override
    protected void onResult(String result) {
        listener.onResult(result);
        Util.log("AsyncContinueResourceReservation", result);
    }

    interface ResultListener {
        void onResult(String result);
    }
}
