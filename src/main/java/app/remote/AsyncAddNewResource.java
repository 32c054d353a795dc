/*
 * Registers a newly installed resource with the server for the installer account, and on success
 * stores the configuration the server sends back. The constructor keeps the installation request
 * id and an AssetRecord, and looks up the ROLE_INSTALLER account id in the shared repository.
 * request() builds the JSON body from the record, posts it and turns the response into a result
 * string. The response object is keyed by HTTP status code as a string, with the body stored under
 * that key, so each branch tests for one code. Only a 200 body that contains keyUpdate leads to a
 * saved ResourceConfig.
 */
package app.remote;

import database.AppRepository;
import database.AssetRecord;
import database.ResourceConfig;
import fi.oblenex.service.common.Util;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncAddNewResource extends ServerTask {

    /**
     * Account id of the installer role. It is looked up once at construction and passed to the
     * HTTP client with the POST.
     */
    private int installerRoleId;
    private int installationRequestId;
    private AssetRecord resourceInfo;
    private AppRepository storage = AppRepository.getInstance(Util.getContext());

    AsyncAddNewResource(final int installationRequestId, final AssetRecord resourceInfo) {

        this.installationRequestId = installationRequestId;
        this.resourceInfo          = resourceInfo;
        this.installerRoleId       = storage.getUserAccountId("ROLE_INSTALLER");
    }

    /**
     * Copies the record's fields into the request under the server's field names: label goes out
     * as serialnumber, address as firmwareInfo, type as buildHash, serial as resourceId and owner
     * as macAddress. If a JSONException is thrown, it is logged and the partly filled object is
     * still returned.
     */
    private JSONObject buildRequestBody() {

        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("installationRequestId", installationRequestId);
            requestBody.put("serialnumber", resourceInfo.getLabel());
            requestBody.put("firmwareInfo", resourceInfo.getAddress());
            requestBody.put("buildHash", resourceInfo.getType());
            requestBody.put("resourceId", resourceInfo.getSerial());
            requestBody.put("macAddress", resourceInfo.getOwner());

            //Adding protocolVersion to the payload only when it is present.
            if(resourceInfo.getStatus() != null){
                requestBody.put("protocolVersion", resourceInfo.getStatus());
            }

        } catch (JSONException e) {
            Util.log("AsyncAddNewResource", e.getMessage(), e);
        }
        return requestBody;
    }

    @Override
    protected String request(URL... urls) {
        try {
            final JSONObject response = new JsonHttpClient().request("POST", installerRoleId, buildRequestBody(), urls);
            // Example: a response of {"200": "{\"keyUpdate\":...}"} takes this branch, and the
            // inner string is parsed again as JSON.
            if (response != null && response.has(String.valueOf(HttpURLConnection.HTTP_OK))) {
                JSONObject json = new JSONObject(response.getString(String.valueOf((HttpURLConnection.HTTP_OK))));
                // A 200 body without keyUpdate falls through to the generic failure result at the
                // end.
                if (json.has("keyUpdate")) {

                    ResourceConfig config = new ResourceConfig();
                    // The resource id is stored base64-decoded, although the request sent the
                    // serial unchanged. The name is fixed to PENDING. If any of setTime,
                    // testToken, desfireConfiguration, resourceConfig or bleConfig is missing, a
                    // JSONException is thrown before the save, so nothing is stored and the
                    // failure result is returned.
                    config.setResourceId(Util.base64Decode(resourceInfo.getSerial()));
                    config.setRequestId(installationRequestId);
                    config.setKeyUpdate(json.getString("keyUpdate"));
                    config.setConfigTime(json.getString("setTime"));
                    config.setTestToken(json.getString("testToken"));
                    config.setResourceName("PENDING");
                    config.setDesfireConfig(json.getString("desfireConfiguration"));
                    config.setResourceConfig(json.getString("resourceConfig"));
                    config.setBleConfig(json.getString("bleConfig"));
                    storage.saveNewResourceConfiguration(config);
                    // On success the result is the whole server JSON body as a string, not a
                    // RESULT_ code.
                    return String.valueOf(json);
                }
            } else if (response != null && response.has(String.valueOf(HttpURLConnection.HTTP_FORBIDDEN))) {
                return "RESULT_ACCESS_FORBIDDEN";
            } else if (response != null && response.has(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED))) {
                return "RESULT_AUTH_TOKEN_EXPIRED";
            } else if (response != null && (response.has(String.valueOf(HttpURLConnection.HTTP_INTERNAL_ERROR)) ||
                    response.has(String.valueOf(HttpURLConnection.HTTP_NOT_IMPLEMENTED)) ||
                    response.has(String.valueOf(HttpURLConnection.HTTP_BAD_GATEWAY)) ||
                    response.has(String.valueOf(HttpURLConnection.HTTP_UNAVAILABLE)) ||
                    response.has(String.valueOf(HttpURLConnection.HTTP_GATEWAY_TIMEOUT)) ||
                    response.has(String.valueOf(HttpURLConnection.HTTP_VERSION)) ||
                    response.has(String.valueOf(HttpURLConnection.HTTP_BAD_GATEWAY)))) {
                // Any of the listed 5xx codes maps to the same internal-server-error result.
                return "RESULT_ADD_NEW_RESOURCE_FAILED_INTERNAL_SERVER_ERROR";
            } else if (response != null) {

                // For other codes only the first key of the response is read. Its body must have
                // an exception field, which is logged, and its message is compared with two known
                // texts. Example: with label "ABC" and the message "Serial number ABC is already
                // used by other resource", the result is SERIAL_NUMBER_ALREADY_EXISTS. Any other
                // message gives the generic failure.
                Iterator<String> it = response.keys();
                if (it != null) {
                    if (it.hasNext()) {
                        String key = it.next();
                        JSONObject json = new JSONObject(response.getString(key));
                        Util.log("AsyncAddNewResource", json.getString("exception"));
                        String result = json.optString("message", "RESULT_ADD_NEW_RESOURCE_FAILED");
                        if (result.equals("Serial number " + resourceInfo.getLabel() + " is already used by other resource")) {
                            return "RESULT_ADD_NEW_RESOURCE_FAILED_SERIAL_NUMBER_ALREADY_EXISTS";
                        } else if (result.equals("Serial number is already used by other resource")) {
                            return "RESULT_ADD_NEW_RESOURCE_FAILED_ALREADY_INSTALLED";
                        }
                    }
                }
            }

        } catch (JSONException e) {
            Util.log("AsyncAddNewResource", "ERROR_ADD_NEW_RESOURCE", e);
        }
        // Reached for a null response, an unmatched status or message, or any JSONException.
        return "RESULT_ADD_NEW_RESOURCE_FAILED";
    }

}
