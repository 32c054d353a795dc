/*
 * Posts an empty request to the set-time endpoint and turns the keyed answer into one string: the
 * setTime value from a 200 body, the 404 body itself, or a fixed result string. onResult forwards
 * that string to the listener and logs it.
 */
package app.remote;

import fi.oblenex.service.common.Util;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a set-time request and returns the "setTime" value from the server's answer.
 */
public class SetTimeTask extends ServerTask {
    private ResultListener listener;

    SetTimeTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected String request(URL... urls) {
        try {
            // A null body is sent; the endpoint URL built by the caller carries the region.
            JSONObject connection = new JsonHttpClient().request("POST", 0, null,  urls);

            if (connection != null
                    && connection.has(String.valueOf(HttpURLConnection.HTTP_OK))) {
                JSONObject result = new JSONObject(connection.getString(String.valueOf(HttpURLConnection.HTTP_OK)));
                Util.log("set time", result.toString());
                // A 200 body without a setTime field throws JSONException here, which is caught
                // below and ends in the failed result.
                return result.getString("setTime");
            }
            else if (connection != null && connection.has(String.valueOf(HttpURLConnection.HTTP_NOT_FOUND))) {
                // For 404 the body is parsed and serialized again, so the caller gets JSON text
                // instead of a fixed result string, and a body that is not a JSON object falls
                // through to the failed result.
                return String.valueOf(new JSONObject(connection.getString(String.valueOf(HttpURLConnection.HTTP_NOT_FOUND))));
            }
            else if (connection != null
                    && connection.has(String.valueOf(HttpURLConnection.HTTP_FORBIDDEN))) {
                return "RESULT_ACCESS_FORBIDDEN";
            }
            else if (connection != null
                    && connection.has(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED))) {
                return "RESULT_AUTH_TOKEN_EXPIRED";
            }
        } catch (JSONException e) {
            Util.log("AsyncSetTime", "ERROR_SET_TIME", e);
        }

        // Reached on a null client result, an unchecked status key, or any JSONException.
        return "RESULT_SET_TIME_FAILED";
    }

    @Override
    protected void onResult(String result) {
        listener.onResult(result);
        Util.log("AsyncSetTime", result);
    }

    interface ResultListener {
        void onResult(String result);
    }
}
