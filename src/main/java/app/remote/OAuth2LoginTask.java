/*
 * Exchanges an OAuth2 authorization token for a login with the server. A JSON body with the
 * domain, the token and any optional refresh token, grant type and redirect URL is posted, and the
 * reply is reduced to one string passed to the callback.
 */
package app.remote;

import fi.oblenex.service.common.Util;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

class OAuth2LoginTask extends ServerTask {

    private OAuth2LoginCallback callback;
    private String domain;
    private String authToken;
    private String refreshToken;
    private String grantType;
    private String redirectUrl;

    OAuth2LoginTask(OAuth2LoginCallback callback, String domain, String authToken, String refreshToken, String grantType, String redirectUrl) {
        this.callback = callback;
        this.domain = domain;
        this.authToken = authToken;
        this.refreshToken = refreshToken;
        this.grantType = grantType;
        this.redirectUrl = redirectUrl;
    }

    /**
     * domain and authToken are always put, while the other three are added only when non-null. A
     * JSONException is logged and the partly built body is still sent.
     */
    private JSONObject buildBody() {
        JSONObject body = new JSONObject();
        try {
            body.put("domain", domain);
            body.put("authToken", authToken);
            if (refreshToken != null) {
                body.put("refreshToken", refreshToken);
            }
            if (grantType != null) {
                body.put("grantType", grantType);
            }
            if (redirectUrl != null) {
                body.put("redirectUrl", redirectUrl);
            }
        } catch (JSONException e) {
            Util.log("AsyncOauth2Login", e.getMessage(), e);
        }
        return body;
    }

    @Override
    protected String request(URL... urls) {
        try {
            JsonHttpClient connection = new JsonHttpClient();
            JSONObject json = connection.requestWithRetry(false, "POST", 0, buildBody(), urls);

            // A 200 body is returned whole only when it contains userId; without it, or when it is
            // not a JSON object, the method falls through to the communication-error result. 401
            // and 404 get their own failure results, and any other status or a null reply also
            // ends at the communication error.
            if (json != null && json.has(String.valueOf(HttpURLConnection.HTTP_OK))) {
                JSONObject result = new JSONObject(json.getString(String.valueOf(HttpURLConnection.HTTP_OK)));
                if (result.has("userId")) {
                    return result.toString();
                }
            } else if (json != null && json.has(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED))) {
                return "RESULT_OAUTH_LOGIN_FAILED";
            } else if (json != null && json.has(String.valueOf(HttpURLConnection.HTTP_NOT_FOUND))) {
                return "RESULT_OAUTH_LOGIN_FAILED_BECAUSE_USER_DOES_NOT_EXISTS";
            }
        } catch (JSONException e) {
            Util.log("AsyncOauth2Login", "ERROR_OAUTH_LOGIN", e);
        }
        // Default return value
        return "RESULT_SERVER_COMMUNICATION_ERROR";
    }

    @Override
    protected void onResult(String result) {
        callback.onResult(result);
    }

    interface OAuth2LoginCallback {
        void onResult(String result);
    }
}
