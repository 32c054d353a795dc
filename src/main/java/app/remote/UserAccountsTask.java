/*
 * Downloads the user's accounts and saves each one in the local repository, reporting the outcome
 * to the callback as one result string. Accounts are saved on top of what is stored, and nothing
 * is cleared first.
 */
package app.remote;

import app.logic.JsonFailureException;
import database.AccountInfo;
import database.AppRepository;
import fi.oblenex.service.common.Util;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class UserAccountsTask extends ServerTask {

    private AppRepository store;
    private UserAccountsCallback callback;

    UserAccountsTask(UserAccountsCallback callback) {
        this.callback = callback;
        store = AppRepository.getInstance(Util.getContext());
    }

    @Override
    protected String request(URL... urls) {

        try {
            JsonHttpClient connection = new JsonHttpClient();
            // 0 is passed where the account-scoped tasks pass an account id.
            JSONObject json = connection.request("GET", 0, null, urls);

            if (json != null && json.has(String.valueOf(HttpURLConnection.HTTP_OK))) {

                JSONArray array = new JSONArray(json.getString(String.valueOf(HttpURLConnection.HTTP_OK)));
                // An empty array writes nothing and still returns the success result.
                if (array.length() > 0) {
                    //fill the User accounts
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject = array.getJSONObject(i);
                        AccountInfo info = new AccountInfo();
                        // id, role and the support fields are optional, defaulting to 0 or an
                        // empty string, while the name and address fields are required. A missing
                        // one throws and ends in the failed result, and the accounts saved before
                        // it stay saved.
                        info.setAccountId(jsonObject.optInt("id"));
                        info.setAccountName(jsonObject.getString("accountName"));
                        info.setCountry(jsonObject.getString("country"));
                        info.setCity(jsonObject.getString("city"));
                        info.setStreet(jsonObject.getString("streetAddress"));
                        info.setZipcode(jsonObject.getString("zipCode"));
                        info.setRole(jsonObject.optString("role"));
                        info.setSupportEmail(jsonObject.optString("supportEmail"));
                        info.setSupportNumber(jsonObject.optString("supportNumber"));
                        store.saveUserAccount(info);

                    }
                }
                return "RESULT_GET_USER_ACCOUNTS_SUCCESSFUL";
            } else if (json != null && json.has(String.valueOf(HttpURLConnection.HTTP_FORBIDDEN))) {
                return "RESULT_ACCESS_FORBIDDEN";
            } else if (json != null && json.has(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED))) {
                return "RESULT_AUTH_TOKEN_EXPIRED";
            }
        } catch (JSONException e) {
            // The JSON error is logged, then logged again wrapped in JsonFailureException, before
            // the method falls to the failed result.
            Util.log("AsyncGetMyAccounts", "ERROR_GET_USER_ACCOUNTS", e);
            try {
                throw new JsonFailureException(e);
            } catch (JsonFailureException e1) {
                Util.log("AsyncGetMyAccounts", e1.getMessage(), e1);
            }
        }
        // Default return value
        return "RESULT_GET_USER_ACCOUNTS_FAILED";
    }


    @Override
    protected void onResult(String result) {
        callback.onResult(result);
        Util.log("AsyncGetMyAccounts", result);
    }

    interface UserAccountsCallback {
        void onResult(String result);
    }
}
