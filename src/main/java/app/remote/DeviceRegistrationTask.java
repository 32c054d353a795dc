/*
 * Registers a device with the server by posting its public key, optional attestation and device
 * and push details as one JSON object, then turns the reply into a result string for the caller.
 * The constructor only stores the values. `request` builds the payload, posts it and reads the
 * reply, which is keyed by HTTP status code. `onResult` hands that string to the callback.
 */
package app.remote;

import fi.oblenex.service.common.Util;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every String field except `attestation` must be non-null, because `buildRegistrationJson` calls
 * `replaceAll` on each of them.
 */
class DeviceRegistrationTask extends ServerTask {
    private RegistrationCallback callback;
    private String publicKey;
    private String imei;
    private String manufacturer;
    private String attestation;
    private String model;
    private String osVersion;
    private String pushPlatform;
    private String pushToken;

    DeviceRegistrationTask(RegistrationCallback callback, String publicKey, String attestation,
                                  String imei, String manufacturer, String model, String osVersion,
                                  String pushPlatform, String pushToken) {
        this.callback = callback;
        this.publicKey = publicKey;
        this.imei = imei;
        this.manufacturer = manufacturer;
        this.attestation = attestation;
        this.model = model;
        this.osVersion = osVersion;
        this.pushPlatform = pushPlatform;
        this.pushToken = pushToken;
    }

    private JSONObject buildRegistrationJson() {
        JSONObject payload = new JSONObject();
        try {
            // All whitespace is stripped from every value, so a key split across lines is sent as
            // one unbroken string. A null in any field other than `attestation` throws
            // `NullPointerException`, which the `JSONException` catch below does not catch.
            payload.put("publickey", this.publicKey.replaceAll("\\s", ""));
            if (this.attestation != null) {
                // sent only when an attestation was supplied
                payload.put("attestation", this.attestation.replaceAll("\\s", ""));
            }
            payload.put("imei", this.imei.replaceAll("\\s", ""));
            payload.put("manufacturer", this.manufacturer.replaceAll("\\s", ""));
            payload.put("model", this.model.replaceAll("\\s", ""));
            payload.put("osversion", this.osVersion.replaceAll("\\s", ""));
            payload.put("pushPlatform", this.pushPlatform.replaceAll("\\s", ""));
            payload.put("pushToken", this.pushToken.replaceAll("\\s", ""));
        } catch (JSONException jsonException) {
            // The payload is still returned after a logged `JSONException`, holding only the
            // entries put before the failure.
            Util.log("AsyncRegisterDevice", jsonException.getMessage(), jsonException);
        }
        return payload;
    }

    @Override
    protected String request(URL... urls) {
        try {
            // This passes 0 as the second argument, where the other tasks pass the resource's
            // account id.
            JSONObject response = new JsonHttpClient().request("POST", 0, buildRegistrationJson(), urls);
            // The reply maps status codes written as strings to bodies, for example key "200". The
            // body under "200" is itself JSON text, so it is parsed a second time, and only its
            // "payload" string is returned.
            if (response != null && response.has(String.valueOf(HttpURLConnection.HTTP_OK))) {
                JSONObject codeResponse = new JSONObject(response.getString(String.valueOf(HttpURLConnection.HTTP_OK)));
                if (codeResponse.has("payload")) {
                    return codeResponse.getString("payload");
                }
            } else if (response != null && response.has(String.valueOf(HttpURLConnection.HTTP_FORBIDDEN))) {
                return "RESULT_ACCESS_FORBIDDEN";
            } else if (response != null && response.has(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED))) {
                return "RESULT_AUTH_TOKEN_EXPIRED";
            }
        } catch (JSONException jsonException) {
            Util.log("AsyncRegisterDevice", "ERROR_REGISTER_DEVICE", jsonException);
        }
        // Reached when the response is null, when a 200 body has no "payload", when the status is
        // anything other than 200, 403 or 401, or after a JSON parse error.
        return "RESULT_REGISTER_DEVICE_FAILED";
    }

    @Override
    protected void onResult(String result) {
        callback.onResult(result);
    }

    interface RegistrationCallback {
        void onResult(String result);
    }
}
