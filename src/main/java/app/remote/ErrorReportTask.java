package app.remote;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

import fi.oblenex.service.common.Util;

/**
 * Posts an error report, one JSON field per report property.
 */
class ErrorReportTask extends ServerTask {

    private final Properties report;

    ErrorReportTask(Properties report) {
        this.report = report;
    }

    @Override
    protected String request(URL... urls) {
        try {
            JSONObject body = new JSONObject();
            for (String name : report.stringPropertyNames()) {
                body.put(name, report.getProperty(name));
            }
            // No retry: a 401 here must not start a login.
            JSONObject json = new JsonHttpClient().requestWithRetry(false, "POST", 0, body, urls);
            if (json != null && json.has(String.valueOf(HttpURLConnection.HTTP_OK))) {
                return "RESULT_ERROR_REPORT_SENT";
            }
        } catch (JSONException e) {
            Util.log("ErrorReportTask", e.getMessage(), e);
        }
        return "RESULT_SERVER_COMMUNICATION_ERROR";
    }
}
