/*
 * Fetches the user's full list of accessible resources with GET and rebuilds the local copy of
 * each one from it: the resource row, its blacklist, its pin codes and its tokens. It also removes
 * stored resources that the server no longer lists. A 200 answer that has a resources key also
 * posts a batch of undelivered-data deliveries to the main thread, and that batch is not awaited.
 * Writes happen as each resource is processed, so a JSONException partway through keeps the
 * resources already saved and skips the removal step. onResult hands the result string to the
 * transformer and logs it.
 */
package app.remote;

import android.content.Context;

import app.logic.JsonFailureException;
import database.AppRepository;
import database.AuthToken;
import database.DbResource;
import database.ItemGroup;
import database.ResourceSummary;
import fi.oblenex.service.common.Util;
import fi.oblenex.service.server.communication.SendUndeliveredMaintenanceData;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SynchronizeAccessesTask extends ServerTask {
    private ResultTransformer listener;
    private AppRepository database;

    /**
     * Uses the application context from Util; the other constructor lets the caller choose the
     * context for the repository.
     */
    SynchronizeAccessesTask(ResultTransformer listener) {
        this.listener = listener;
        this.database = AppRepository.getInstance(Util.getContext());
    }

    SynchronizeAccessesTask(Context context, ResultTransformer listener) {
        this.listener = listener;
        this.database = AppRepository.getInstance(context);
    }


    @Override
    protected String request(URL... urls) {
        try {
            // Uses 0 as the client's second argument and sends no body.
            JSONObject connection = new JsonHttpClient().request("GET", 0, null, urls);

            if (connection != null && connection.has(String.valueOf(HttpURLConnection.HTTP_OK))) {
                JSONObject result = new JSONObject(connection.getString(
                        String.valueOf(HttpURLConnection.HTTP_OK)));

                // A 200 answer without a resources key takes no branch and ends in the failed
                // result at the bottom.
                if (result.has("resources")) {
                    // The deliveries run later on the main thread, concurrently with the
                    // processing below; their order within the runnable is kept as written.
                    Util.getMainHandler().post(() -> {
                        SendUndeliveredMaintenanceData send = new SendUndeliveredMaintenanceData();
                        send.deliverAuthTokenUpdates();
                        send.deliverBlackListUpdates();
                        send.notifyReservationConfigurationDelivery();
                        send.deliverReservationConfigurationUpdate();
                        send.sendAndSavePinCodeDeliveryStatus();
                    });

                    // userId and resources are required, so a missing key throws and the whole
                    // sync fails before anything is saved.
                    String userId = result.getString("userId");
                    JSONArray resources = result.getJSONArray("resources");
                    List<String> ids = new ArrayList<>();

                    if (resources.length() != 0) {
                        for (int i = 0; i < resources.length(); i++) {
                            JSONObject resource = resources.getJSONObject(i);
                            Util.log("AsyncSynchronizeAccesses", String.valueOf(resource));

                            DbResource device = new DbResource();
                            // Server ids are hex and are stored as base64; the same tag keys every
                            // table written below and is collected in ids for the removal step.
                            String tag = Util.hexToBase64(resource.getString("resourceId"));
                            device.setResourceId(tag);
                            ids.add(tag);
                            // getString turns a JSON null into the text "null", which toUpperCase
                            // makes "NULL"; the equalsIgnoreCase check below still rejects it.
                            String macAddress = resource.getString("macAddress").toUpperCase();
                            if (macAddress != null && !"null".equalsIgnoreCase(macAddress) && !macAddress.isEmpty()) {
                                // Inserts a colon after every pair that has more characters after
                                // it, e.g. "AABBCCDDEEFF" becomes "AA:BB:CC:DD:EE:FF".
                                device.setMacAddress(macAddress.replaceAll(".{2}(?=.)", "$0:"));
                            }
                            // getString keys such as description, address, keyProvider,
                            // additionalInfo, latitude and longitude are required, while optString
                            // and optInt keys fall back to empty text or 0.
                            device.setDescription(resource.getString("description"));
                            device.setAddress(resource.getString("address"));
                            device.setReference(resource.optString("locationName"));
                            device.setLocationId(resource.optInt("locationId"));
                            device.setTag(resource.optString("floor"));
                            device.setOwner(resource.optString("doorId"));
                            device.setKeyProvider(resource.getString("keyProvider"));
                            device.setAdditionalInfo(resource.getString("additionalInfo"));
                            device.setAlias(resource.optString("operationMode"));
                            device.setLatitude(resource.getString("latitude"));
                            device.setLongitude(resource.getString("longitude"));
                            device.setAccountId(resource.optInt("accountId"));
                            device.setAccountName(resource.optString("accountName"));
                            device.setSupportEmail(resource.optString("supportEmail"));
                            device.setSupportNumber(resource.optString("supportNumber"));

                            String serialNumber = resource.optString("serialNumber");
                            // The serial number is optional and is stored in base64 only when it
                            // is present and not the text "null".
                            if (serialNumber != null && !"null".equalsIgnoreCase(serialNumber) && !serialNumber.isEmpty()) {
                                device.setSerialNumber(Util.hexToBase64(serialNumber));
                            }
                            if (resource.has("softToken")) {
                                // A missing softToken key stores false instead of leaving the flag
                                // unset.
                                device.setSoftToken (resource.getBoolean("softToken"));
                            }
                            else device.setSoftToken(false);
                            // Every synced resource is saved with type 0 and reservation status 5,
                            // overwriting whatever the stored row had.
                            device.setResourceType(0);
                            device.setReservationStatus(5);
                            database.saveUserResource(userId, device);

                            // The old blacklist is deleted before the version is read, so a
                            // missing blackListVersion key throws after the deletion, and the
                            // resource is left with no blacklist.
                            database.deleteBlackList(tag);
                            JSONArray blackList = resource.optJSONArray("blackListPackage");
                            String device_version = resource.getString("blackListVersion");
                            if (blackList != null && blackList.length() > 0) {
                                List<String> values = new ArrayList<>();
                                for (int j = 0; j < blackList.length(); j++) {
                                    values.add(blackList.getString(j));
                                }
                                ResourceSummary details = new ResourceSummary();
                                details.setCode(tag);
                                details.setItems(values);
                                details.setTitle(device_version);
                                // The new list is saved in two tables, both as NOT_DELIVERED; an
                                // empty or missing package leaves the resource with no blacklist.
                                database.saveBlackList(details, "NOT_DELIVERED");
                                database.saveResourceBlackList(details, "NOT_DELIVERED");
                            }

                            // All stored pin codes for this resource are removed first, so the
                            // server's list fully replaces them.
                            List<ItemGroup> codes = database.getPinCodes(tag);
                            for (ItemGroup txn : codes) {
                                database.deletePinCode(tag, txn.getSummary());
                            }
                            String pinCodeTag = resource.optString("maintenanceId");
                            JSONArray pinArray = resource.optJSONArray("maintenance");
                            if (pinArray != null && pinArray.length() > 0) {
                                List<String> pinValues = new ArrayList<>();
                                for (int j = 0; j < pinArray.length(); j++) {
                                    // String.valueOf accepts numbers as well as strings in the
                                    // maintenance array.
                                    pinValues.add(String.valueOf(pinArray.get(j)));
                                }
                                ItemGroup details = new ItemGroup();
                                details.setReference(tag);
                                details.setSummary(pinCodeTag);
                                details.setValues(pinValues);
                                database.savePinCodes(details, "NOT_DELIVERED");
                                database.saveResourcePinCode(details, "NOT_DELIVERED");
                            }

                            // The tokens key is required; the stored tokens are deleted only after
                            // the array has been read, so a missing key leaves the old tokens in
                            // place.
                            JSONArray resourceTokens = resource.getJSONArray("tokens");
                            database.deleteUserResourceToken(tag);
                            if (resourceTokens.length() >= 1) {
                                for (int j = 0; j < resourceTokens.length(); j++) {
                                    JSONObject token = resourceTokens.getJSONObject(j);
                                    AuthToken renderToken = new AuthToken();
                                    renderToken.setValue(tag);
                                    // The owner is the uppercase MAC without the colons added to
                                    // the resource row.
                                    renderToken.setOwner(macAddress);
                                    // The token payload arrives in base64 and is stored decoded,
                                    // with its notBefore and notAfter text kept as given.
                                    renderToken.setPayload(Util.base64Decode(token.getString("token")));
                                    renderToken.setType(AuthToken.TokenType.REGULAR_TOKEN);
                                    renderToken.setIssuer(token.getString("notBefore"));
                                    renderToken.setLabel(token.getString("notAfter"));
                                    renderToken.setExpiresIn(token.optInt("scheduleId"));
                                    renderToken.setRetries(token.optInt("exceptionGroupId"));
                                    database.saveUserResourceToken(renderToken);
                                }
                            }
                        }
                        // Remove stored resources that the server no longer lists
                        List<DbResource> devices = database.getAllUserResources();
                        // Builds the stored id list, removes every id the server returned, and
                        // deletes what is left, e.g. stored A, B, C against returned A, C deletes
                        // B.
                        List<String> resourceIds = new ArrayList<>();
                        for (DbResource resource : devices) resourceIds.add(resource.getResourceIdText());
                        resourceIds.removeAll(ids);
                        for (String id : resourceIds) database.deleteResource(id, 0);
                    }
                    else {
                        List<DbResource> devices = database.getAllUserResources();
                        // An empty resources array deletes every stored resource.
                        for (DbResource resource : devices) database.deleteResource(resource.getResourceIdText(), 0);
                    }

                    return "RESULT_SYNCHRONIZATION_ACCESSES_SUCCESSFUL";
                }
            }
            else if (connection != null
                    && connection.has(String.valueOf(HttpURLConnection.HTTP_FORBIDDEN))) {
                return "RESULT_ACCESS_FORBIDDEN";
            }
            else if (connection != null
                    && connection.has(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED))) {
                return "RESULT_AUTH_TOKEN_EXPIRED";
            }
        } catch (JSONException e) {
            Util.log("AsyncSynchronizeAccesses", "ERROR_SYNCHRONIZE_ACCESS", e);
            try {
                // The exception is wrapped and caught at once, so it is logged a second time and
                // the method still returns the failed result.
                throw new JsonFailureException(e);
            }
            catch (JsonFailureException exception) {
                Util.log("AsyncSynchronizeAccesses", exception.getMessage(), exception);
            }
        }
        return "RESULT_SYNCHRONIZATION_ACCESSES_FAILED";
    }

    @Override
    protected void onResult(String result) {
        // The transformer's return value is discarded; only its side effects matter here.
        listener.transform(result);
        Util.log("AsyncSynchronizeAccesses", String.valueOf(result));
    }


    interface ResultTransformer {
        String transform(String result);
    }
}
