package app.remote;

import database.AppRepository;
import fi.oblenex.service.common.Util;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the receipt a resource produced after a configuration update to the server, under the
 * ROLE_ADMIN account id, and reports the outcome to a listener. Both the resource id and the
 * receipt arrive as raw bytes and are hex-encoded into the body. Only 200, 403 and 401 have their
 * own results. Everything else, including a null response, counts as a delivery failure.
 */
class AsyncResourceUpdateConfigDeliveryStatus extends ServerTask {
    private int roleId;
    /**
     * Raw bytes, kept unencoded until buildRequestBody runs.
     */
    private byte[] resourceId;
    private byte[] receipt;
    private ConfigDeliveryResultListener callback;
    private AppRepository storage = AppRepository.getInstance(Util.getContext());

    AsyncResourceUpdateConfigDeliveryStatus(final ConfigDeliveryResultListener callback, final byte[] resourceId, final byte[] receipt) {

        this.resourceId = resourceId;
        this.receipt = receipt;
        this.callback   = callback;
        this.roleId = storage.getUserAccountId("ROLE_ADMIN");
    }

    private JSONObject buildRequestBody() {

        JSONObject requestBody = new JSONObject();
        try {
            // Both values use the same hex encoding, so the server receives two hex strings.
            requestBody.put("resourceId", Util.bytesToHex(resourceId));
            requestBody.put("receipt", Util.bytesToHex(receipt));

        } catch (JSONException e) {
            Util.log("AsyncResourceUpdateConfigDeliveryStatus", e.getMessage(), e);
        }
        return requestBody;
    }

    @Override
    protected String request(URL... urls) {
        // The response body is never parsed; only the presence of a status key decides the result,
        // so no JSONException can arise here.
        final JSONObject response = new JsonHttpClient().request("POST", roleId, buildRequestBody(), urls);
        if (response != null && response.has(String.valueOf(HttpURLConnection.HTTP_OK))) {
            return "RESULT_RESOURCE_UPDATE_CONFIG_RECEIPT_DELIVERY_SUCCESSFUL";
        } else if (response != null && response.has(String.valueOf(HttpURLConnection.HTTP_FORBIDDEN))) {
            return "RESULT_ACCESS_FORBIDDEN";
        } else if (response != null && response.has(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED))) {
            return "RESULT_AUTH_TOKEN_EXPIRED";
        }

        return "RESULT_RESOURCE_UPDATE_CONFIG_RECEIPT_DELIVERY_FAILED";
    }

    @Override
    protected void onResult(String result) {
        callback.onResult(result);
        Util.log("AsyncResourceUpdateConfigDeliveryStatus", result);
    }

    interface ConfigDeliveryResultListener {
        void onResult(String result);
    }
}
