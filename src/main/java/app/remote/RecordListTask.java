package app.remote;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import fi.oblenex.service.common.Util;

/**
 * Fetches the user's records. The 200 body is returned as it came.
 */
class RecordListTask extends ServerTask {

    private RecordListCallback callback;

    RecordListTask(RecordListCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String request(URL... urls) {
        try {
            JSONObject json = new JsonHttpClient().request("GET", 0, null, urls);
            if (json != null && json.has(String.valueOf(HttpURLConnection.HTTP_OK))) {
                return json.getString(String.valueOf(HttpURLConnection.HTTP_OK));
            }
        } catch (JSONException e) {
            Util.log("RecordListTask", e.getMessage(), e);
        }
        return "RESULT_SERVER_COMMUNICATION_ERROR";
    }

    @Override
    protected void onResult(String result) {
        callback.onResult(result);
    }

    interface RecordListCallback {
        void onResult(String result);
    }
}
