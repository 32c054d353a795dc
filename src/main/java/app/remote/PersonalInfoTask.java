/*
 * Fetches the user's profile and saves it locally as a UserProfile. A GET with account id 0
 * returns one JSON object on 200; its fields are copied into the profile and stored, and the task
 * answers with a result code that onResult passes to the callback and then logs.
 */
package app.remote;

import fi.oblenex.service.common.Util;

import java.net.URL;

import app.logic.JsonFailureException;
import database.AppRepository;
import database.UserProfile;
import org.json.JSONException;
import org.json.JSONObject;

class PersonalInfoTask extends ServerTask {

    private PersonalInfoCallback callback;
    private AppRepository store;

    PersonalInfoTask(PersonalInfoCallback callback) {
        this.callback = callback;
        store = AppRepository.getInstance(Util.getContext());
    }

    @Override
    protected String request(URL... params) {
        try {
            final JsonHttpClient client = new JsonHttpClient();

            final int http200 = 200;
            final int http403 = 403;
            final int http401 = 401;
            // Account id 0 is passed here rather than a role-based id as in the reservation tasks.
            final JSONObject resultObject = client.request("GET", 0, null, params);

            if (resultObject != null && resultObject.has(String.valueOf(http200))) {
                JSONObject jsonObject = new JSONObject(resultObject.getString(String.valueOf(http200)));
                UserProfile persData = new UserProfile();
                // These getString calls require their keys, so a missing field throws and nothing
                // is saved. Several JSON fields go into setters with unrelated names (userId into
                // district, role into mobile, accountId into middle name), so readers must use
                // this mapping.
                persData.setDistrict(jsonObject.getString("userId"));
                persData.setFirstName(jsonObject.getString("firstName"));
                persData.setLastName(jsonObject.getString("lastName"));
                persData.setEmail(jsonObject.getString("email"));
                persData.setStreet(jsonObject.getString("streetAddress"));
                persData.setCity(jsonObject.getString("city"));
                persData.setZipcode(jsonObject.getString("zipCode"));
                persData.setCountry(jsonObject.getString("country"));
                persData.setPhone(jsonObject.getString("phoneNumber"));
                persData.setMobile(jsonObject.getString("role"));
                persData.setCompany(jsonObject.getString("roleName"));
                persData.setMiddleName(jsonObject.getString("accountId"));
                persData.setPrefix(jsonObject.getString("accountName"));
                // Optional fields: optString gives an empty string when the key is missing.
                persData.setRegion(jsonObject.optString("supportEmail"));
                persData.setSuffix(jsonObject.optString("supportNumber"));
                // Saved only after every required field has been read.
                store.saveUserPersonalData(persData);
                return "RESULT_GET_PERSONAL_INFO_SUCCESSFUL";
            } else if (resultObject != null && resultObject.has(String.valueOf(http403))) {
                return "RESULT_ACCESS_FORBIDDEN";
            }
            if (resultObject != null && resultObject.has(String.valueOf(http401))) {
                return "RESULT_AUTH_TOKEN_EXPIRED";
            }
        } catch (final JSONException e) {
            Util.log("AsyncGetPersonalInfo", "ERROR_PERSONAL_INFO", e);
            try {
                throw new JsonFailureException(e);
            } catch (final JsonFailureException e1) {
                Util.log("AsyncGetPersonalInfo",e1.getMessage(),e1);
            }
        }
        return "RESULT_GET_PERSONAL_INFO_FAILED";
    }

    @Override
    protected void onResult(String result) {
        // The callback gets the result code before it is logged.
        callback.handle(result);
        Util.log("AsyncGetPersonalInfo", result);
    }

    interface PersonalInfoCallback{
        void handle(String data);
    }
}
