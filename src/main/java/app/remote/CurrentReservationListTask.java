/*
 * Downloads the signed-in user's current reservations and mirrors them into the local store.
 * request sends a GET with the ROLE_USER account id, and on a 200 body turns each array entry into
 * a DbResource plus an AuthToken, saves both, then deletes each stored user resource whose id was
 * not in the response. An empty array deletes all stored user resources. The method answers with a
 * result code string (success, forbidden, token expired or failed), and onResult hands that string
 * to the callback before logging it.
 */
package app.remote;

import android.content.Context;

import app.logic.JsonFailureException;
import database.AppRepository;
import database.AuthToken;
import database.DbResource;
import fi.oblenex.service.common.Util;

import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurrentReservationListTask extends ServerTask {

    private CurrentReservationCallback callback;

    private AppRepository store;
    private final int userRoleId;

    CurrentReservationListTask(final Context context, CurrentReservationCallback callback) {
        this.callback = callback;
        store = AppRepository.getInstance(context);
        // The role's account id is looked up once, at construction, and reused for the request.
        userRoleId = store.getUserAccountId("ROLE_USER");
    }

    @Override
    protected String request(URL... params) {
        try {
            final JsonHttpClient client = new JsonHttpClient();

            final int http200 = 200;
            final int http403 = 403;
            final int http401 = 401;
            // The reply is read as an object keyed by HTTP status code text, with the response
            // body stored as a string under that key.
            JSONObject resultObject = client.request("GET", userRoleId, null, params);

            if (resultObject != null && resultObject.has(String.valueOf(http200))) {
                JSONArray jsonArray = new JSONArray(resultObject.getString(String.valueOf(http200)));
                String userEmail = store.getUserEmail();
                List<String> resourcesIdList = new ArrayList<>();
                if (jsonArray.length() > 0) {
                    for (int i = 0; i <jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // The reservation token is left out of the log
                        JSONObject loggedObject = new JSONObject(jsonObject.toString());
                        loggedObject.remove("token");
                        Util.log("AsyncGetCurrentReservationList", String.valueOf(loggedObject));
                        DbResource resource = new DbResource();
                        String resId = jsonObject.getString("resourceId");
                        // The converted id is the one added to resourcesIdList, so the
                        // stale-resource check after the loop compares ids in the form they were
                        // stored.
                        resId = Util.hexToBase64(resId);
                        resource.setResourceType(1);
                        resource.setReservationStatus(2);
                        resource.setResourceId(resId);
                        resourcesIdList.add(resId);
                        // getString throws if the key is missing, failing the whole task; a JSON
                        // null comes back as the text "null", hence the check below.
                        String macAddress = jsonObject.getString("macAddress").toUpperCase();
                        //Set lock mac address to database
                        if(macAddress != null && !"null".equalsIgnoreCase(macAddress) && !macAddress.isEmpty()){
                            // Inserts a colon after every two characters except the last pair, so
                            // "AABBCCDDEEFF" becomes "AA:BB:CC:DD:EE:FF".
                            macAddress = macAddress.replaceAll(".{2}(?=.)", "$0:");
                            resource.setMacAddress(macAddress);
                        }
                        resource.setDescription(jsonObject.getString("description"));
                        resource.setAddress(jsonObject.getString("streetAddress"));
                        resource.setLocationId(jsonObject.optInt("locationId"));
                        resource.setReference(jsonObject.optString("locationName"));
                        resource.setAccountId(jsonObject.optInt("accountId"));
                        resource.setAccountName(jsonObject.optString("accountName"));
                        resource.setTag(jsonObject.optString("floor"));
                        resource.setOwner(jsonObject.optString("doorId"));
                        resource.setLatitude(jsonObject.getString("latitude"));
                        resource.setLongitude(jsonObject.getString("longitude"));
                        resource.setAlias(jsonObject.optString("operationMode"));
                        // Text not matching this pattern throws ParseException, which ends the
                        // task as failed; entries saved before that stay saved and the
                        // stale-resource deletion is skipped.
                        SimpleDateFormat iso8601Date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
                        // Null when the key is missing or holds JSON null; the model field then
                        // holds no release time, otherwise the release time in epoch milliseconds
                        // as text.
                        String releaseTime = optNullableString(jsonObject, "reservationReleaseTime");
                        if (releaseTime == null) {
                            resource.setModel(null);
                        } else {
                            Date currentReservationTime = iso8601Date.parse(jsonObject.optString("reservationReleaseTime"));
                            assert currentReservationTime != null;
                            resource.setModel(String.valueOf(currentReservationTime.getTime()));
                        }
                        // Left unset on the resource when the field is empty or the text "null".
                        String serialNumber = jsonObject.getString("serialNumber");
                        if(serialNumber != null && !"null".equalsIgnoreCase(serialNumber) && !serialNumber.isEmpty()){
                            serialNumber = Util.hexToBase64(serialNumber);
                            resource.setSerialNumber(serialNumber);
                        }
                        resource.setSoftToken(false);
                        // The token is keyed by the resource id, carries the decoded reservation
                        // token as payload, and stores start and end times as epoch milliseconds
                        // text in issuer and label.
                        AuthToken authToken = new AuthToken();
                        authToken.setValue(resId);
                        String tokenPaused = jsonObject.optString("token");
                        authToken.setPayload(Util.base64Decode(tokenPaused));
                        // optString gives an empty string when the key is missing, and parsing
                        // that throws ParseException.
                        String currentStartTime = jsonObject.optString("startTime");
                        String currentEndTime = jsonObject.optString("endTime");
                        Date reservationStartTime = iso8601Date.parse(currentStartTime);
                        Date reservationEndTime = iso8601Date.parse(currentEndTime);
                        assert reservationStartTime != null;
                        authToken.setIssuer(String.valueOf(reservationStartTime.getTime()));
                        assert reservationEndTime != null;
                        authToken.setLabel(String.valueOf(reservationEndTime.getTime()));
                        resource.setMetadata(authToken);
                        store.saveUserResource(userEmail, resource);
                        store.saveUserResourceToken(authToken);
                    }
                    List<DbResource> resourceList = store.getAllUserResources();
                    List<String> resId = new ArrayList<>();
                    for (DbResource r : resourceList){
                        resId.add(r.getResourceIdText());
                    }
                    // Leaves only ids stored locally but absent from the response: stored A, B, C
                    // against returned A, C leaves B, which is deleted.
                    resId.removeAll(resourcesIdList);
                    for (String rId : resId){
                        // Passes 1, the same value given to setResourceType for every saved
                        // resource.
                        store.deleteResource(rId, 1);
                    }
                }else {
                    List<DbResource> resourceList = store.getAllUserResources();
                    for (DbResource r : resourceList){
                        store.deleteResource(r.getResourceIdText(), 1);
                    }
                }
                return "RESULT_GET_CURRENT_RESERVATION_LIST_SUCCESSFUL";
            } else
                if (resultObject != null && resultObject.has(String.valueOf(http403))) { return "RESULT_ACCESS_FORBIDDEN"; }
                if (resultObject != null && resultObject.has(String.valueOf(http401))) { return "RESULT_AUTH_TOKEN_EXPIRED"; }

        } catch (final JSONException e) {
            Util.log("AsyncGetCurrentReservationList", "ERROR_GET_CURRENT_RESERVATION_LIST", e);
            try {
                // Wrapping in JsonFailureException only adds a second log entry; nothing
                // propagates and the method falls through to the failure result.
                throw new JsonFailureException(e);
            } catch (final JsonFailureException e1) {
                Util.log("AsyncGetCurrentReservationList",e1.getMessage(),e1);
            }
        } catch ( final ParseException e) {
            // A date that cannot be parsed also ends in the failure result.
            e.printStackTrace();
        }
        return "RESULT_GET_CURRENT_RESERVATION_LIST_FAILED";
    }

    /**
     * isNull is true both for a missing key and for an explicit JSON null.
     */
    private String optNullableString(final JSONObject jsonObject, final String name) {
        return jsonObject.isNull(name) ? null : jsonObject.optString(name);
    }

    @Override
    protected void onResult(final String result) {
        // The callback sees the result code before it is logged; its return value is not used.
        callback.handle(result);
        Util.log("AsyncGetCurrentReservationList", result);
    }

    interface CurrentReservationCallback{
        String handle(String data);
    }
}
