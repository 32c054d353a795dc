/*
 * Downloads the configuration for one update ticket of one resource and stores it locally as key
 * parts plus one config record. The constructor looks up the resource by its token to get the
 * account id sent with the GET. On 200, request writes the configs entries and then the optional
 * single entry as key parts marked NOT_DELIVERED. It then saves a config record marked PENDING
 * that refers to all of them. Error statuses map to result strings, with a special result when the
 * server says the ticket is not found.
 */
package app.remote;

import app.logic.JsonFailureException;
import database.AppRepository;
import database.DbResource;
import database.TokenConfig;
import fi.oblenex.service.common.Util;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceConfigTask extends ServerTask {

    private AppRepository store;
    private long ticketId;
    private String token;
    private int shopId;
    private ResourceConfigCallback callback;
    private DbResource resource;

    ResourceConfigTask(ResourceConfigCallback callback, long ticketId, String token) {
        this.callback = callback;
        store = AppRepository.getInstance(Util.getContext());
        this.ticketId = ticketId;
        this.token = token;
        resource = store.getUserResource(token);
        shopId = resource.getAccountId();
    }

    @Override
    protected String request(URL... urls) {

        try {
            JsonHttpClient connection = new JsonHttpClient();
            JSONObject json = connection.request("GET", shopId, null, urls);

            if (json != null && json.has(String.valueOf(HttpURLConnection.HTTP_OK))) {

                JSONObject result = new JSONObject(json.getString(String.valueOf(HttpURLConnection.HTTP_OK)));
                List<TokenConfig.KeyPart> configs = new ArrayList<>();
                if (result.has("resourceConfigs")) {
                    // Old config data for this ticket is deleted only when the reply carries a
                    // configs list; a reply with just the single entry adds to what is already
                    // stored.
                    store.deleteConfigTlvByUpdateRequestId(ticketId);
                    JSONArray resources = result.getJSONArray("resourceConfigs");
                    // Each entry is saved as soon as it is built, so a missing id, orderNr or
                    // configTLV throws partway. The deletion and the earlier entries then stay in
                    // place, and the failed result is returned.
                    for (int i = 0; i < resources.length(); i++) {
                        JSONObject object = resources.getJSONObject(i);

                        TokenConfig.KeyPart part = new TokenConfig.KeyPart();
                        // The key part's fields carry config data in this code's pairing:
                        // ValidFrom holds the ticket id, ValidUntil the entry id, Revision the
                        // order number and Salt the config text. Readers must use the same
                        // pairing.
                        part.setWrappedKey(Util.base64Decode(token));
                        part.setValidFrom(ticketId);
                        part.setValidUntil(object.getLong("id"));
                        part.setRevision(object.getInt("orderNr"));
                        part.setSalt(object.getString("configTLV"));
                        part.setAlias("NOT_DELIVERED");
                        part.setKind("NOT_DELIVERED");

                        configs.add(part);
                        store.saveKeyPart(part);

                    }
                }
                // single resourceConfig entry, stored after the list
                if (result.has("resourceConfig")) {
                    String configTLV = result.getString("resourceConfig");
                    // The literal text "null" counts as no entry. The entry's revision follows the
                    // listed ones, so after three configs entries it gets 4.
                    configTLV = !"null".equals(configTLV) ? configTLV : null;
                    if (configTLV != null) {
                        TokenConfig.KeyPart part = new TokenConfig.KeyPart();
                        part.setWrappedKey(Util.base64Decode(token));
                        part.setValidFrom(ticketId);
                        part.setValidUntil(1);// defaulted to 1
                        part.setRevision(configs.size() + 1);
                        part.setSalt(configTLV);
                        part.setAlias("NOT_DELIVERED");
                        part.setKind("NOT_DELIVERED");
                        configs.add(part);
                        store.saveKeyPart(part);
                    }
                }

                // Optional keys missing from the reply are stored as empty strings by optString.
                TokenConfig config = new TokenConfig();
                config.setResourceId(Util.base64Decode(token));
                config.setRequestId(ticketId);
                config.setBleConfig(result.optString("bleConfig"));
                config.setResourceConfig(configs);
                config.setDesfireConfig(result.optString("desfireConfiguration"));
                config.setConfigTime(result.optString("setTime"));
                config.setTestToken(result.optString("testToken"));
                config.setKeyLabel("PENDING");

                store.saveResourceUpdateConfig(config);

                return "RESULT_GET_RESOURCE_UPDATE_CONFIGURATION_SUCCESSFUL";
            } else if (json != null && json.has(String.valueOf(HttpURLConnection.HTTP_FORBIDDEN))) {
                return "RESULT_ACCESS_FORBIDDEN";
            } else if (json != null && json.has(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED))) {
                return "RESULT_AUTH_TOKEN_EXPIRED";
            } else if (json != null && (
                    json.has(String.valueOf(HttpURLConnection.HTTP_INTERNAL_ERROR)) ||
                            json.has(String.valueOf(HttpURLConnection.HTTP_NOT_IMPLEMENTED)) ||
                            json.has(String.valueOf(HttpURLConnection.HTTP_BAD_GATEWAY)) ||
                            json.has(String.valueOf(HttpURLConnection.HTTP_UNAVAILABLE)) ||
                            json.has(String.valueOf(HttpURLConnection.HTTP_GATEWAY_TIMEOUT)) ||
                            json.has(String.valueOf(HttpURLConnection.HTTP_VERSION)) ||
                            json.has(String.valueOf(HttpURLConnection.HTTP_BAD_GATEWAY)))) {
                // Any 5xx status checked above (500, 501, 502, 503, 504 or 505) maps to the
                // internal-server-error result.
                return "RESULT_RESOURCE_UPDATE_FAILED_INTERNAL_SERVER_ERROR";
            } else if (json != null) {
                // For any other status only the first key is read. Its value must be a JSON object
                // with an exception field, or the catch turns it into the failed result. The
                // message is compared exactly, so for ticket 42 only "Ticket not found with id
                // :42" yields the ticket-not-found result. An empty reply object also ends at the
                // failed result.
                Iterator<String> keys = json.keys();
                if (keys != null && keys.hasNext()) {
                    String errorCode = keys.next();
                    JSONObject errorObject = new JSONObject(json.getString(errorCode));
                    Util.log("AsyncGetResourceUpdateConfiguration", errorObject.getString("exception"));

                    if (errorObject.optString("message", "RESULT_GET_RESOURCE_UPDATE_CONFIGURATION_FAILED").equals("Ticket not found with id :" + ticketId)) {
                        return "RESULT_TICKET_NOT_FOUND_WITH_ID";
                    } else
                        return "RESULT_GET_RESOURCE_UPDATE_CONFIGURATION_FAILED";

                }
            }
        } catch (JSONException e) {
            Util.log("AsyncGetResourceUpdateConfiguration", "ERROR_GET_RESOURCE_UPDATE_CONFIGURATION", e);
            try {
                throw new JsonFailureException(e);
            } catch (JsonFailureException e1) {
                Util.log("AsyncGetResourceUpdateConfiguration", e1.getMessage(), e1);
            }
        }
        // Default return value
        return "RESULT_GET_RESOURCE_UPDATE_CONFIGURATION_FAILED";
    }

    @Override
    protected void onResult(String result) {
        callback.onResult(result);
        Util.log("AsyncGetResourceUpdateConfiguration", String.valueOf(result));
    }

    interface ResourceConfigCallback {
        void onResult(String result);
    }
}
