/*
 * Sends the user's edited name, address and phone number to the server with PUT and, only after a
 * 200 answer, writes the same profile to local storage. request builds the JSON body from the
 * profile held by the task and maps the keyed client answer to a result string. onResult passes
 * that string to the listener and logs it.
 */
package app.remote;

import database.AppRepository;
import database.UserProfile;
import fi.oblenex.service.common.Util;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends edited personal information such as name, address and phone number to the server and
 * stores it locally on success.
 */
public class EditPersonalInfoTask extends ServerTask {

    /**
     * Obtained when the task is constructed, so the repository instance exists before the request
     * runs on the handler thread.
     */
    private AppRepository database = AppRepository.getInstance(Util.getContext());
    private ResultListener listener;
    private UserProfile personalInfo;

    EditPersonalInfoTask(ResultListener listener, UserProfile editPersonalInfoRequest) {
        this.listener = listener;
        this.personalInfo = editPersonalInfoRequest;
    }

    private JSONObject buildBody() {
        JSONObject request = new JSONObject();
        try {
            // Each profile getter maps to one JSON key; a JSONException at any put is only logged,
            // and the body is sent with the keys added before it.
            request.put("firstName", personalInfo.getFirstName());
            request.put("lastName", personalInfo.getLastName());
            request.put("streetAddress", personalInfo.getStreet());
            request.put("zipCode", personalInfo.getZipcode());
            request.put("city", personalInfo.getCity());
            request.put("country", personalInfo.getCountry());
            request.put("phoneNumber", personalInfo.getPhone());


        } catch (JSONException e) {
            Util.log("AsyncEditPersonalInfo", e.getMessage(), e);
        }

        return request;
    }

    @Override
    protected String request(URL... urls) {
        // Uses 0 as the client's second argument, unlike the reservation tasks, which pass a
        // stored account id.
        JSONObject connection = new JsonHttpClient().request("PUT", 0, buildBody(), urls);

        if (connection != null && connection.has(String.valueOf(HttpURLConnection.HTTP_OK))) {
            // Local storage changes only after the server accepts the edit, so a failed request
            // leaves the stored profile as it was.
            database.updatePersonalData(personalInfo);
            return "RESULT_EDIT_PERSONAL_INFO_SUCCESSFUL";
        }
        else if (connection != null && connection.has(String.valueOf(HttpURLConnection.HTTP_FORBIDDEN))) {
            return "RESULT_ACCESS_FORBIDDEN";
        }
        else if (connection != null && connection.has(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED))) {
            return "RESULT_AUTH_TOKEN_EXPIRED";
        }
        else {
            // Covers a null client result and any status key other than 200, 403 and 401.
            return "RESULT_EDIT_PERSONAL_INFO_FAILED";
        }
    }

    @Override
    protected void onResult(String result) {
        listener.onResult(result);
        Util.log("AsyncEditPersonalInfo", result);
    }

    interface ResultListener {
        void onResult(String result);
    }
}
