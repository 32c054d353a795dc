/*
 * Downloads the open resource update tickets and replaces the stored update data with them. Each
 * ticket becomes a StoredSecret row, and each entry of its changes list becomes an Attachment tied
 * to that ticket by its id. Ticket fields are read with getX, so a missing required key throws and
 * turns the whole run into the failed result after the store has already been cleared. Status
 * mapping and the callback follow the same pattern as the other list tasks: 200 success, 403
 * forbidden, 401 expired, anything else failed.
 */
package app.remote;

import app.logic.JsonFailureException;
import database.AppRepository;
import database.StoredSecret;
import fi.oblenex.service.common.Util;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceUpdateListTask extends ServerTask {

    private AppRepository store;
    private ResourceUpdateListCallback callback;
    private int shopId;

    ResourceUpdateListTask(ResourceUpdateListCallback callback) {
        this.callback = callback;
        store = AppRepository.getInstance(Util.getContext());
        shopId = store.getUserAccountId("ROLE_ADMIN");
    }

    @Override
    protected String request(URL... urls) {
        try {
            JsonHttpClient connection = new JsonHttpClient();
            JSONObject json = connection.request("GET", shopId, null, urls);

            if (json != null && json.has(String.valueOf(HttpURLConnection.HTTP_OK))) {

                JSONArray array = new JSONArray(json.getString(String.valueOf(HttpURLConnection.HTTP_OK)));
                StoredSecret stored;

                // Stored data is cleared as soon as the body parses as an array, so an empty array
                // still succeeds and leaves no update data.
                store.clearUpdateData();
                if (array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject = array.getJSONObject(i);
                        stored = new StoredSecret();

                        //ticket long id
                        long longId = jsonObject.getLong("id");
                        // The ticket id goes into Timestamp and the location id into Version; the
                        // setters reused for ticket fields follow this code's pairing throughout.
                        stored.setTimestamp(longId);

                        int intId = jsonObject.getInt("locationId");
                        stored.setVersion(intId);

                        //resourceId
                        String resourceId = jsonObject.getString("resourceId");
                        if (!resourceId.isEmpty() && !resourceId.equals("null")) {
                            //reformat the resourceId
                            String result = Util.hexToBase64(resourceId);
                            byte[] data = Util.base64Decode(result);
                            stored.setPayload(data);
                        }

                        String macAddress = jsonObject.getString("macAddress").toUpperCase();
                        // Check if mac address is present
                        if (macAddress != null && !"null".equalsIgnoreCase(macAddress) && !macAddress.isEmpty()) {
                            // A colon is inserted after every pair of characters that is not at
                            // the end, so "A1B2C3" becomes "A1:B2:C3".
                            macAddress = macAddress.replaceAll(".{2}(?=.)", "$0:");
                            stored.setUri(macAddress);
                        }

                        // serialNumber, modelInfo and firmwareInfo are optional and stored as
                        // empty strings when missing, while the keys after them are required.
                        String info = jsonObject.optString("serialNumber");
                        stored.setSubtitle(info);

                        String modelInfo = jsonObject.optString("modelInfo");
                        stored.setToken(modelInfo);

                        String firmWareVer = jsonObject.optString("firmwareInfo");
                        stored.setFolder(firmWareVer);

                        String doorId = jsonObject.getString("doorId");
                        stored.setOwner(doorId);

                        String findId = jsonObject.getString("description");
                        stored.setLabel(findId);

                        String manufacturer = jsonObject.getString("manufacturer");
                        stored.setSecret(manufacturer);

                        String type = jsonObject.getString("doorPositionDescription");
                        stored.setTitle(type);

                        //status
                        String status = jsonObject.getString("status");
                        stored.setModifiedBy(status);
                        // The ticket row is saved before its changes are read, so a malformed
                        // change still leaves its ticket stored.
                        store.saveResourceUpdateRequest(stored);

                        //save the changes in list
                        JSONArray changes = jsonObject.optJSONArray("changes");
                        if (changes != null && changes.length() > 0) {
                            StoredSecret.Attachment attachment;
                            for (int j = 0; j < changes.length(); j++) {
                                JSONObject object = changes.getJSONObject(j);
                                attachment = new StoredSecret.Attachment();
                                //set data
                                byte[] data = Util.base64Decode(Util.hexToBase64(resourceId));
                                attachment.setData(data);
                                attachment.setSize(longId);
                                String before = object.getString("type");
                                attachment.setName(before);
                                String after = object.getString("from");
                                attachment.setMimeType(after);
                                String changeType = object.getString("to");
                                attachment.setChecksum(changeType);
                                String statuses = jsonObject.getString("status");
                                attachment.setPath(statuses);
                                store.saveResourceUpdateChange(attachment);
                            }
                        }
                    }
                }
                return "RESULT_GET_RESOURCE_UPDATE_LIST_SUCCESSFUL";
            } else if (json != null && json.has(String.valueOf(HttpURLConnection.HTTP_FORBIDDEN))) {
                return "RESULT_ACCESS_FORBIDDEN";
            } else if (json != null && json.has(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED))) {
                return "RESULT_AUTH_TOKEN_EXPIRED";
            }
        } catch (JSONException e) {
            Util.log("AsyncGetResourceUpdateList", "ERROR_GET_RESOURCE_UPDATE_LIST", e);
            try {
                throw new JsonFailureException(e);
            } catch (JsonFailureException e1) {
                Util.log("AsyncGetResourceUpdateList", e1.getMessage(), e1);
            }
        }
        // Default return value
        return "RESULT_GET_RESOURCE_UPDATE_LIST_FAILED";
    }

    @Override
    protected void onResult(String result) {
        callback.onResult(result);
        Util.log("AsyncGetResourceUpdateList", String.valueOf(result));
    }

    interface ResourceUpdateListCallback {
        void onResult(String result);
    }
}
