/*
 * Asks the server to release a reservation on a resource, then records the outcome locally. On
 * success it stores the server's release time as epoch milliseconds and clears the pending-update
 * marker. On every other outcome it sets that marker to an undelivered-release value. The
 * constructor resolves the resource once to get the account id sent with the request. `onResult`
 * then forwards the result string to the callback and logs it.
 */
package app.remote;

import database.AppRepository;
import database.DbResource;
import fi.oblenex.service.common.Util;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourceReservationReleaseTask extends ServerTask {
    private ReleaseCallback callback;
    private String resourceId;
    private DbResource resource;
    private int revision;

    ResourceReservationReleaseTask(ReleaseCallback callback, String resourceId) {
        this.callback = callback;
        this.resourceId = resourceId;
        this.resource = AppRepository.getInstance(Util.getContext()).getUserResource(resourceId);
        this.revision = this.resource.getAccountId();
    }

    private JSONObject buildReleaseJson() {
        JSONObject payload = new JSONObject();
        try {
            // The stored id is Base64 and is sent in hex form.
            payload.put("resourceId", Util.base64ToHex(this.resourceId));
        } catch (JSONException jsonException) {
            Util.log("AsyncReleaseResourceReservation", jsonException.getMessage(), jsonException);
        }
        return payload;
    }

    @Override
    protected String request(URL... urls) {
        try {
            JSONObject response = new JsonHttpClient().request("POST", this.revision, buildReleaseJson(), urls);

            if (response != null && response.has(String.valueOf(HttpURLConnection.HTTP_OK))) {
                // The 200 value is a timestamp wrapped in literal double quotes, so the quotes are
                // removed before parsing.
                String expirationTime = response.getString(String.valueOf(HttpURLConnection.HTTP_OK));
                expirationTime = expirationTime.replace("\"", "");
                // The pattern requires milliseconds and an RFC 822 zone such as "+0200", so a
                // value with a "Z" suffix or without milliseconds throws `ParseException`.
                Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault()).parse(expirationTime);
                // This check runs only when assertions are enabled. A parse failure already
                // surfaces as `ParseException`.
                assert date != null;
                long millis = date.getTime();
                // The time is stored as the decimal string of epoch milliseconds, not in the
                // server's text form.
                AppRepository.getInstance(Util.getContext()).setReservationReleasingTime(this.resourceId, String.valueOf(millis));
                // Setting the marker to null clears it, since the server has now accepted the
                // release.
                AppRepository.getInstance(Util.getContext()).setReservationPendingServerUpdate(this.resourceId, null);
                return "RESULT_RELEASE_RESOURCE_RESERVATION_SUCCESSFUL";
            } else if (response != null && response.has(String.valueOf(HttpURLConnection.HTTP_FORBIDDEN))) {
                // Both 403 and 401 leave the release marked as undelivered before returning their
                // own result string.
                AppRepository.getInstance(Util.getContext()).setReservationPendingServerUpdate(this.resourceId, "UNDELIVERED_RELEASING_RESOURCE_RESERVATION_UPDATE");
                return "RESULT_ACCESS_FORBIDDEN";
            } else if (response != null && response.has(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED))) {
                AppRepository.getInstance(Util.getContext()).setReservationPendingServerUpdate(this.resourceId, "UNDELIVERED_RELEASING_RESOURCE_RESERVATION_UPDATE");
                return "RESULT_AUTH_TOKEN_EXPIRED";
            }
        } catch (JSONException | ParseException exception) {
            Util.log("AsyncReleaseResourceReservation", "ERROR_RELEASE_RESOURCE_RESERVATION", exception);
        }
        // Reached for a null response, any other status, or a JSON or date parse error. In each
        // case the reservation is marked as undelivered, just like on 403 or 401.
        AppRepository.getInstance(Util.getContext()).setReservationPendingServerUpdate(this.resourceId, "UNDELIVERED_RELEASING_RESOURCE_RESERVATION_UPDATE");
        return "RESULT_RELEASE_RESOURCE_RESERVATION_FAILED";
    }

    @Override
    protected void onResult(String result) {
        callback.onResult(result);
        Util.log("AsyncReleaseResourceReservation", result);
    }

    interface ReleaseCallback {
        void onResult(String result);
    }
}
