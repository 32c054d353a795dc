package app.remote;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import fi.oblenex.service.common.Util;

/**
 * Posts a device locking request for one resource. The 200 body is returned as it came.
 */
class DeviceLockingTask extends ServerTask {

    private DeviceLockingCallback callback;
    private String resourceId;

    DeviceLockingTask(DeviceLockingCallback callback, String resourceId) {
        this.callback = callback;
        this.resourceId = resourceId;
    }

    @Override
    protected String request(URL... urls) {
        try {
            JSONObject body = new JSONObject();
            body.put("resourceId", resourceId);
            JSONObject json = new JsonHttpClient().request("POST", 0, body, urls);
            if (json != null && json.has(String.valueOf(HttpURLConnection.HTTP_OK))) {
                return json.getString(String.valueOf(HttpURLConnection.HTTP_OK));
            }
        } catch (JSONException e) {
            Util.log("DeviceLockingTask", e.getMessage(), e);
        }
        return "RESULT_SERVER_COMMUNICATION_ERROR";
    }

    @Override
    protected void onResult(String result) {
        callback.onResult(result);
    }

    interface DeviceLockingCallback {
        void onResult(String result);
    }
}
