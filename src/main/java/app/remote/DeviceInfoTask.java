/*
 * Posts the hardware details of one resource to the server and, on a 200 answer, marks the
 * matching stored device info as delivered. The constructor loads the stored resource with the
 * record's serial as its id and keeps that resource's account id for the client call. request
 * builds the JSON body from the record, sends it, and then either returns the server's 200 body as
 * a string or returns one of three fixed result strings. onResult passes that value to the
 * listener and logs it.
 */
package app.remote;

import database.AppRepository;
import database.AssetRecord;
import database.DbResource;
import fi.oblenex.service.common.Util;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Sends the device information of a resource to the server.
 */
public class DeviceInfoTask extends ServerTask {

    private ResultListener listener;
    private AssetRecord deviceInfo;
    private DbResource reservation;
    private AppRepository database;
    private int resourceVersion;

    DeviceInfoTask(ResultListener listener, AssetRecord deviceInfo) {
        this.database = AppRepository.getInstance(Util.getContext());
        this.listener = listener;
        this.deviceInfo = deviceInfo;
        // The record's serial doubles as the resource id used for the lookup; getAccountId is
        // called on the result at once.
        this.reservation = database.getUserResource(deviceInfo.getSerial());
        resourceVersion = reservation.getAccountId();
    }

    private JSONObject buildBody() {
        JSONObject request = new JSONObject();
        try {
            // JSON keys are filled from differently named getters, such as serialNumber from
            // getLabel and macAddress from getOwner; keep these pairings when changing either
            // side.
            request.put("resourceId", Util.base64ToHex(deviceInfo.getSerial()));
            request.put("serialNumber", deviceInfo.getLabel());
            request.put("firmwareInfo", deviceInfo.getAddress());
            request.put("buildHash", deviceInfo.getType());
            request.put("macAddress", deviceInfo.getOwner());
            // protocolVersion is sent only when a status is present, so the server may receive the
            // body without that key.
            if (deviceInfo.getStatus() != null) {
                request.put("protocolVersion", deviceInfo.getStatus());
            }

        } catch (JSONException e) {
            Util.log("AsyncDeviceInfo", e.getMessage(), e);
        }

        return request;
    }

    @Override
    protected String request(URL... urls) {
        try {
            JSONObject connection = new JsonHttpClient().request("POST",
                    resourceVersion, buildBody(), urls);

            if (connection != null && connection.has(String.valueOf(HttpURLConnection.HTTP_OK))) {
                // A fresh record holding only serial, label, owner, address and type is passed to
                // the status update; the status value is not copied.
                AssetRecord resource = new AssetRecord();
                resource.setSerial(deviceInfo.getSerial());
                resource.setLabel(deviceInfo.getLabel());
                resource.setOwner(deviceInfo.getOwner());
                resource.setAddress(deviceInfo.getAddress());
                resource.setType(deviceInfo.getType());
                database.updateDeviceInfoStatus(resource, "DELIVERED");
                // Parsing the 200 body happens after the delivered status is saved, so a body that
                // is not a JSON object throws here and yields the failed result even though the
                // status already reads DELIVERED.
                return String.valueOf(new JSONObject(connection.getString(String.valueOf(HttpURLConnection.HTTP_OK))));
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
            Util.log("AsyncDeviceInfo", "ERROR_DEVICE_INFO", e);
        }

        // Reached on a null client result, an unchecked status key, or any JSONException above.
        return "RESULT_DEVICE_INFO_FAILED";
    }

    @Override
    protected void onResult(String result) {
        listener.onResult(result);
        Util.log("AsyncDeviceInfo", result);
    }

    interface ResultListener {
        void onResult(String result);
    }
}
