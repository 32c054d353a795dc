/*
 * Fetches NFC base URLs per account and appends them to a list supplied by the caller. A GET is
 * sent with account id 0; on a 200 body each array entry becomes a three-element array of name,
 * HTTPS base URL and custom base URL, added to that same list object. Failures report the
 * user-accounts failure code.
 */
package app.remote;

import fi.oblenex.service.common.Util;

import java.net.URL;
import java.util.List;

import app.logic.JsonFailureException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class NfcUrlListTask extends ServerTask {

    private List<String[]> accounts ;

    NfcUrlListTask(List<String[]> data) {
        // The caller's list is kept by reference; results are added to it, not returned.
        accounts = data;
    }

    @Override
    protected String request(final URL... params) {
        try {
            final JsonHttpClient client = new JsonHttpClient();

            final int http200 = 200;
            final int http403 = 403;
            final int http401 = 401;
            final JSONObject resultObject;

            resultObject = client.request("GET", 0, null, params);

            if (resultObject != null && resultObject.has(String.valueOf(http200))) {
                String data = resultObject.getString(String.valueOf(http200));
                JSONArray jsonArray = new JSONArray(data);
                if (jsonArray.length() > 0) {
                    for (int j = 0; j < jsonArray.length(); j++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(j);
                        String name = jsonObject.getString("name");
                        String httpBaseURL = jsonObject.getString("httpsBaseUrl");
                        String customBaseURL = jsonObject.getString("customBaseUrl");
                        String[] account = {name, httpBaseURL,customBaseURL };
                        // Entries are only appended, never cleared, so running the task twice on
                        // one list adds each account twice; a missing key throws and leaves the
                        // entries added before it.
                        accounts.add(account);
                    }
                }
                return "RESULT_GET_NFC_URLS_SUCCESSFUL";
            } else if (resultObject != null && resultObject.has(String.valueOf(http403))) {
                return "RESULT_ACCESS_FORBIDDEN";
            }
            if (resultObject != null && resultObject.has(String.valueOf(http401))) {
                return "RESULT_AUTH_TOKEN_EXPIRED";
            }
        } catch (final JSONException e) {
            Util.log("AsyncGetMyAccounts", "ERROR_GET_USER_ACCOUNTS", e);
            try {
                throw new JsonFailureException(e);
            } catch (final JsonFailureException e1) {
                Util.log("AsyncGetMyAccounts",e1.getMessage(),e1);
            }
        }
        return "RESULT_GET_USER_ACCOUNTS_FAILED";
    }
}
