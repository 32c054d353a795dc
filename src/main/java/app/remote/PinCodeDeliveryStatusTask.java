/*
 * Reports a pin-code delivery to the server and, once the server confirms it, deletes that pin
 * code from the local repository. The constructor looks up the user resource through the group's
 * reference and keeps its account id as the revision passed to the HTTP client. `request` posts
 * the group's summary and maps the status-keyed reply to a result string. `onResult` forwards that
 * string to the callback and then logs it.
 */
package app.remote;

import database.AppRepository;
import database.DbResource;
import database.ItemGroup;
import fi.oblenex.service.common.Util;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PinCodeDeliveryStatusTask extends ServerTask {
    private StatusCallback callback;
    /**
     * Field initialisers run before the constructor body, so `store` is already set when the
     * constructor reads the resource.
     */
    private AppRepository store = AppRepository.getInstance(Util.getContext());
    private DbResource resource;
    private int revision;
    private ItemGroup request;

    PinCodeDeliveryStatusTask(StatusCallback callback, ItemGroup request) {
        this.request = request;
        this.callback = callback;
        this.resource = this.store.getUserResource(request.getReference());
        // The account id is read once, at construction, so later changes to the resource are not
        // seen by this task.
        this.revision = this.resource.getAccountId();
    }

    private JSONObject buildRequestJson() {
        JSONObject payload = new JSONObject();
        try {
            // With a null summary, "maintenanceId" is left out and an empty JSON object is posted.
            if (this.request.getSummary() != null) {
                payload.put("maintenanceId", this.request.getSummary());
            }
        } catch (JSONException jsonException) {
            Util.log("AsyncPinCodeDeliveryStatus", jsonException.getMessage(), jsonException);
        }
        return payload;
    }

    @Override
    protected String request(URL... urls) {
        JSONObject response = new JsonHttpClient().request("POST", this.revision, buildRequestJson(), urls);

        // A 410 Gone counts as success just like a 200, so the local pin code is deleted in both
        // cases.
        if (response != null && (response.has(String.valueOf(HttpURLConnection.HTTP_OK))
                || response.has(String.valueOf(HttpURLConnection.HTTP_GONE)))) {
            this.store.deletePinCode(this.request.getReference(), this.request.getSummary());
            return "RESULT_PIN_CODE_DELIVERY_SUCCESSFUL";
        } else if (response != null && response.has(String.valueOf(HttpURLConnection.HTTP_FORBIDDEN))) {
            return "RESULT_ACCESS_FORBIDDEN";
        } else if (response != null && response.has(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED))) {
            return "RESULT_AUTH_TOKEN_EXPIRED";
        } else {
            // Also covers a null response. Nothing here catches exceptions, so a runtime exception
            // from the client propagates out of `request`.
            return "RESULT_PIN_CODE_DELIVERY_FAILED";
        }
    }

    @Override
    protected void onResult(String result) {
        callback.onResult(result);
        Util.log("AsyncPinCodeDeliveryStatus", result);
    }

    interface StatusCallback {
        void onResult(String result);
    }
}
