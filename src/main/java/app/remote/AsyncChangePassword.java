/*
 * Sends a password change for the stored user's email and turns the server's answer into a result
 * string for the listener. The email is read from the repository at construction, and the two
 * passwords come from the caller. On a 200 the stored token is set to null while the email is
 * kept. A 400 is sorted by the start of the server's exception text.
 */
package app.remote;

import database.AppRepository;
import fi.oblenex.service.common.Util;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Changes the user's password on the server.
 */

public class AsyncChangePassword extends ServerTask {

    private PasswordChangeListener callback;
    private String email;
    private String oldPassword;
    private String newPassword;


    AsyncChangePassword(final PasswordChangeListener callback, final String oldPassword, final String newPassword) {

        AppRepository storage = AppRepository.getInstance(Util.getContext());
        this.callback = callback;
        this.email = storage.getUserEmail();
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;

    }

    private JSONObject buildRequestBody() {

        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("email", email);
            requestBody.put("oldPassword", oldPassword);
            requestBody.put("newPassword", newPassword);

        } catch (JSONException e) {
            Util.log("AsyncChangePassword", e.getMessage(), e);
        }
        return requestBody;
    }

    @Override
    protected String request(URL... urls) {
        try {
            // Passes role id 0, whereas the other tasks look up an account id.
            final JSONObject response = new JsonHttpClient().request("POST", 0, buildRequestBody(), urls);

            if (response != null && response.has(String.valueOf(HttpURLConnection.HTTP_OK))) {
                // Saves the stored email again with a null token, so the token the session used is
                // not kept after the change.
                AppRepository.getInstance(Util.getContext()).saveUserEmailAndToken(
                         AppRepository.getInstance(Util.getContext()).getUserEmail(), null);
                return "RESULT_CHANGE_PASSWORD_SUCCESSFUL";

            } else if (response != null && response.has(String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST))) {
                // Example: a 400 body whose exception starts with "Old password does not match."
                // gives OLD_PASSWORD_DOES_NOT_MATCH. An unrecognized text falls through to the
                // generic failure.
                JSONObject json = new JSONObject(response.getString(String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST )));
                String result = json.getString("exception");
                if (result.startsWith("Given password is not strong enough.")) {
                    return "RESULT_CHANGE_PASSWORD_MUST_CONTAIN_8_TO_16_CHARS_AND_1_UPER_CHAR_1_LOWER_CHAR";
                } else if (result.startsWith("Old password does not match.")) {
                    return "RESULT_CHANGE_PASSWORD_OLD_PASSWORD_DOES_NOT_MATCH";
                }
            } else if (response != null && response.has(String.valueOf(HttpURLConnection.HTTP_FORBIDDEN))) {
                return "RESULT_ACCESS_FORBIDDEN";
            } else if (response != null && response.has(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED))) {
                return "RESULT_AUTH_TOKEN_EXPIRED";
            }
        } catch (JSONException e) {
            Util.log("AsyncChangePassword", "ERROR_CHANGE_PASSWORD", e);
        }

        // Returned for a null response, other status codes, an unknown 400 text, or a
        // JSONException, such as a 400 body with no exception field.
        return "RESULT_CHANGE_PASSWORD_FAILED";
    }

    @Override
    protected void onResult(String result) {
        callback.onResult(result);
        Util.log("AsyncChangePassword", result);
    }

    interface PasswordChangeListener {
        void onResult(String result);
    }
}
