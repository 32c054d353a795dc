/*
 * Posts the user's email and password as JSON and reduces the reply to one string: the parsed 200
 * body when it holds a token, a login-failed marker for 401, and a communication-error marker
 * otherwise.
 */
package app.remote;

import fi.oblenex.service.common.Util;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

class LoginTask extends ServerTask {

    private LoginCallback callback;
    private String password;
    private String email;

    LoginTask(LoginCallback callback, String email, String password) {
        this.callback = callback;
        this.email = email;
        this.password = password;
    }

    /**
     * Every whitespace character in the email is removed, inside as well as at the ends, while the
     * password is sent unchanged. A JSONException is logged and the object built so far is
     * returned.
     */
    private JSONObject buildCredentials() {
        JSONObject request = new JSONObject();
        try {
            // strip all whitespace from the email
            String trimmedEmail = email.replaceAll("\\s", "");
            request.put("email", trimmedEmail);
            request.put("password", password);
        } catch (JSONException e) {
            Util.log("AsyncLogin", e.getMessage(), e);
        }
        return request;
    }

    @Override
    protected String request(URL... urls) {
        try {
            JsonHttpClient connection = new JsonHttpClient();
            JSONObject json = connection.requestWithRetry(false, "POST", 0, buildCredentials(), urls);

            if (json != null && json.has(String.valueOf(HttpURLConnection.HTTP_OK))) {
                JSONObject result = new JSONObject(json.getString(String.valueOf(HttpURLConnection.HTTP_OK)));
                // A 200 body without a token field falls out of this branch to the
                // communication-error result, as does a body that is not a JSON object.
                if (result.has("token")) {
                    return result.toString();
                }
            } else if (json != null && json.has(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED))) {
                return "RESULT_LOGIN_FAILED";
            }
        } catch (JSONException e) {
            Util.log("AsyncLogin", "ERROR_LOGIN", e);
        }
        // Default return value
        return "RESULT_SERVER_COMMUNICATION_ERROR";
    }

    @Override
    protected void onResult(String result) {
        callback.onResult(result);
    }

    interface LoginCallback {
        void onResult(String result);
    }
}
