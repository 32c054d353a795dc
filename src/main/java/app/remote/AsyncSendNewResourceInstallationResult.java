package app.remote;

import database.AppRepository;
import fi.oblenex.service.common.Util;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports to the server whether installing a new resource succeeded, linked to the installation
 * request id, under the ROLE_INSTALLER account. The serial number comes in as hex and is sent as
 * base64, together with the success flag and a free-text message. The result string is only
 * logged, because this task has no listener.
 */
public class AsyncSendNewResourceInstallationResult extends ServerTask {

    private int installationRequestId;
    private String serialNumber;
    private boolean success;
    private String resultMessage;
    /**
     * Looked up once at construction, and used for the POST.
     */
    private final int roleId;

    AsyncSendNewResourceInstallationResult(final int installationRequestId, final String serialNumber, final boolean success, final String resultMessage) {

        this.installationRequestId = installationRequestId;
        this.serialNumber          = serialNumber;
        this.success               = success;
        this.resultMessage         = resultMessage;
        this.roleId                = AppRepository.getInstance(Util.getContext()).getUserAccountId("ROLE_INSTALLER");
    }

    private JSONObject buildRequestBody() {

        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("installationRequestId", installationRequestId);
            // Converted from hex to base64 here, whereas the add-resource task sends its serial
            // from the record without conversion.
            requestBody.put("serialnumber", Util.hexToBase64(serialNumber));
            requestBody.put("success", success);
            requestBody.put("resultMsg", resultMessage);

        } catch (JSONException e) {
            Util.log("AsyncSendNewResourceInstallationResult", e.getMessage(), e);
        }
        return requestBody;
    }

    @Override
    protected String request(URL... urls) {
        // Only the status key matters; the response body is not read.
        final JSONObject response = new JsonHttpClient().request("POST", roleId,buildRequestBody(), urls);
        if (response != null && response.has(String.valueOf(HttpURLConnection.HTTP_OK))) {
            return "RESULT_NEW_RESOURCE_INSTALLATION_COMPLETED_SUCCESSFUL";
        }else if(response != null && response.has(String.valueOf(HttpURLConnection.HTTP_FORBIDDEN))){
            return "RESULT_ACCESS_FORBIDDEN";
        } else if (response != null && response.has(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED))) {
            return "RESULT_AUTH_TOKEN_EXPIRED";
        }
        return "RESULT_NEW_RESOURCE_INSTALLATION_COMPLETED_FAILED";
    }

    @Override
    protected void onResult(String result) {
        // The result only goes to the log; the caller gets no callback.
        Util.log("AsyncSendNewResourceInstallationResult", result);
    }
}
