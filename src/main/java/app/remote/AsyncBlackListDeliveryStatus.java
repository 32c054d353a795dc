/*
 * Reports to the server that a blacklist snapshot reached a resource, and deletes that stored
 * blacklist entry once the server accepts the report. The constructor looks up the stored resource
 * by the summary's code to get the account id used for the POST. onResult forwards the result
 * string to the listener and then logs it.
 */
package app.remote;

import database.AppRepository;
import database.DbResource;
import database.ResourceSummary;
import fi.oblenex.service.common.Util;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Make server call to notify blacklist delivery.
 */

class AsyncBlackListDeliveryStatus extends ServerTask {

    /**
     * Describes the delivered blacklist: code is the resource id in base64, title the snapshot
     * version and detail the blacklist TLV data.
     */
    private ResourceSummary entry;
    private DbResource resourceEntry;
    private BlackListResultListener callback;
    private int roleId;
    private AppRepository storage = AppRepository.getInstance(Util.getContext());

    AsyncBlackListDeliveryStatus(final BlackListResultListener callback, final ResourceSummary entry) {

        this.entry = entry;
        this.callback = callback;
        // The code must match a stored resource, because its account id is read on the next line.
        this.resourceEntry = storage.getUserResource(entry.getCode());
        this.roleId = resourceEntry.getAccountId();
    }

    private JSONObject buildRequestBody() {

        JSONObject requestBody = new JSONObject();
        try {
            // The resource id is sent in hex, converted from the base64 code.
            requestBody.put("resourceId", Util.base64ToHex(entry.getCode()));
            requestBody.put("snapshotVersion", entry.getTitle());
            requestBody.put("blTLV", entry.getDetail());

        } catch (JSONException e) {
            Util.log("AsyncBlackListDeliveryStatus", e.getMessage(), e);
        }
        return requestBody;
    }

    @Override
    protected String request(URL... urls) {
        final JSONObject response = new JsonHttpClient().request("POST", roleId, buildRequestBody(), urls);
        if (response != null && response.has(String.valueOf(HttpURLConnection.HTTP_OK))) {
            // The entry, found by code and snapshot version, is deleted only on a 200, so a failed
            // report leaves it stored.
            storage.deleteResourceBlackList(entry.getCode(), entry.getTitle());
            return "RESULT_BLACK_LIST_DELIVERY_SUCCESSFUL";
        } else if (response != null && response.has(String.valueOf(HttpURLConnection.HTTP_FORBIDDEN))) {
            return "RESULT_ACCESS_FORBIDDEN";
        } else if (response != null && response.has(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED))) {
            return "RESULT_AUTH_TOKEN_EXPIRED";
        }
        return "RESULT_BLACK_LIST_DELIVERY_FAILED";
    }

    @Override
    protected void onResult(String result) {
        callback.onResult(result);
        Util.log("AsyncBlackListDeliveryStatus", result);
    }

    interface BlackListResultListener {
        void onResult(String result);
    }

}
