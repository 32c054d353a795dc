/*
 * Downloads pending installation requests for the installer role and replaces the locally stored
 * list with them. On a 200 body that has an "installationRequests" array, the stored requests are
 * cleared and one ProfileRecord is saved per entry; a 200 body without that key ends in the
 * failure result. Forbidden and expired-token replies map to their own result codes, and onResult
 * only logs the outcome.
 */
package app.remote;

import fi.oblenex.service.common.Util;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.logic.JsonFailureException;
import database.AppRepository;
import database.ProfileRecord;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstallationListTask extends ServerTask {

    private final AppRepository store;

    private final int installerRoleId;

    InstallationListTask() {
        // Uses the shared application context from Util and the ROLE_INSTALLER account id, both
        // fetched once here.
        store = AppRepository.getInstance(Util.getContext());
        installerRoleId = store.getUserAccountId("ROLE_INSTALLER");
    }

    @Override
    protected String request(URL... params) {
        try {
            final JsonHttpClient client = new JsonHttpClient();

            final int http200 = 200;
            final int http403 = 403;
            final int http401 = 401;
            JSONObject resultObject = client.request("GET", installerRoleId, null, params);

            if (resultObject != null && resultObject.has(String.valueOf(http200))) {
                // Unlike the reservation tasks, this body is a JSON object holding the array, not
                // a bare array.
                JSONObject obj = new JSONObject(resultObject.getString(String.valueOf(http200)));
                if (obj.has("installationRequests")) {
                    JSONArray jsonArray = obj.getJSONArray("installationRequests");
                    // Clearing happens before any entry is parsed, so a JSONException partway
                    // through leaves only the entries saved before it.
                    store.clearInstallationRequests();
                    if (jsonArray.length() != 0) {
                        for (int i = 0; i <jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            ProfileRecord profileRecord = new ProfileRecord();
                            // Parse resourceID
                            String resourceId = jsonObject.getString("resourceId");
                            // The payload is derived from resourceId through several helper
                            // conversions and left unset when the field is the text "null".
                            if (resourceId != null && !resourceId.equals("null")) {
                                byte[] rid = Util.base64Decode(resourceId);
                                String h = Util.bytesToHex(rid);
                                byte[] b = Util.hexToBytes(h);
                                String han = new String(b, StandardCharsets.UTF_8);
                                String s = Util.hexToBase64(han);
                                byte[] data = Util.base64Decode(s);
                                profileRecord.setPayload(data);
                            }
                            // getInt throws if "id" is missing or not numeric, failing the task
                            // for this and all later entries.
                            profileRecord.setCount(jsonObject.getInt("id"));
                            String serialNumber = jsonObject.getString("serialNumber");
                            if (serialNumber != null && !"null".equalsIgnoreCase(serialNumber))
                                profileRecord.setTitle(serialNumber);
                            // Each of these getString calls requires its key; a missing one throws
                            // and fails the task. The JSON fields go into setters with unrelated
                            // names, so readers of ProfileRecord must use this mapping.
                            profileRecord.setCity(jsonObject.getString("additionalInfo"));
                            profileRecord.setCountry(jsonObject.getString("firmware"));
                            profileRecord.setZipCode(jsonObject.getString("doorId"));
                            profileRecord.setNote(jsonObject.getString("doorPositionDescription"));
                            profileRecord.setRegion(jsonObject.getString("installationRequestMessage"));
                            profileRecord.setPhone(jsonObject.getString("installationStatus"));
                            profileRecord.setEmail(jsonObject.getString("manufacturer"));
                            profileRecord.setWebsite(jsonObject.getString("modelInfo"));
                            profileRecord.setFax(jsonObject.getString("accountName"));
                            store.saveInstallationRequest(profileRecord);
                        }
                    }
                    // Reported as successful even when the array is empty, in which case the
                    // stored list is left empty.
                    return "RESULT_GET_INSTALLATION_LIST_SUCCESSFUL";
                }
            } else {
                if (resultObject != null && resultObject.has(String.valueOf(http403))) { return "RESULT_ACCESS_FORBIDDEN"; }
                if (resultObject != null && resultObject.has(String.valueOf(http401))) { return "RESULT_AUTH_TOKEN_EXPIRED"; }
            }

        } catch (final JSONException e) {
            Util.log("AsyncGetInstallationList", "ERROR_GET_INSTALLATION_LIST", e);
            try {
                throw new JsonFailureException(e);
            } catch (final JsonFailureException e1) {
                Util.log("AsyncGetInstallationList",e1.getMessage(),e1);
            }
        }
        return "RESULT_GET_INSTALLATION_LIST_FAILED";
    }

    @Override
    protected void onResult(final String result) {
        Util.log("AsyncGetInstallationList", String.valueOf(result));
    }
}
