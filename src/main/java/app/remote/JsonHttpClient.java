/*
 * Sends one JSON HTTP request per call, logs it with secret fields masked, and wraps the outcome
 * in a JSONObject keyed by the status code. requestWithRetry drives the flow: it logs the masked
 * request, asks createConnection to open the first URL and send the body, reads the reply through
 * readResponse, then branches on the status code. A 401 can trigger re-authentication through
 * OblenexLogic and one repeat of the whole call with retry turned off. When the diagnostic.enabled
 * setting is on, isErrorCode decides which outcomes, including exceptions thrown before a status
 * was read, become error reports. Connection failures, timeouts, unexpected codes and JSON errors
 * are logged and normally give a null result, while other throwables are rethrown after reporting.
 */
package app.remote;

import database.AppRepository;
import app.logic.OblenexLogic;
import app.prefs.SettingsStore;
import fi.oblenex.service.common.Util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields, so calls share no state here; what they share comes from the settings, repository
 * and logic singletons read on each request.
 */
public class JsonHttpClient {

    /**
     * Passes retry as true, so a 401 may lead to one re-authentication and one repeated request.
     * Only url[0] is ever read by the code below.
     */
    public JSONObject request(final String METHOD, final int ACCOUNT_ID, JSONObject content, URL... url) {
        return requestWithRetry(true, METHOD, ACCOUNT_ID, content, url);
    }

    /**
     * Returns an object with a single key, the status code as a string such as "404", mapped to
     * the raw response text, or null when no connection was made or the request failed. After a
     * 401 with a successful retry it returns the nested call's result instead.
     */
    public JSONObject requestWithRetry(boolean retry, final String METHOD, final int ACCOUNT_ID, JSONObject body, URL... url) {
        // Read on every call, so a settings change applies to the next request, and the nested
        // retry reads it again.
        boolean sendErrorReports = SettingsStore.getInstance().getBoolean("diagnostic.enabled");
        JSONObject json = null;
        HttpURLConnection connection;
        int code = 0;
        String logRes = null;
        String result = null;
        String bodyString = null;
        try {
            // url[0] is read outside the JSONException handler, so an empty url array throws
            // ArrayIndexOutOfBoundsException before any connection is attempted.
            Util.log("JsonHttpClient", "Sending to server" + ": " + url[0] + "\n");
            if (body != null) {
                String rawBody = body.toString();
                // Reparsing the serialized text builds an independent copy, so masking here leaves
                // the body that is sent untouched; has and put act on top-level keys only.
                JSONObject sanitized = new JSONObject(rawBody);
                if (sanitized.has("password")) sanitized.put("password", "<removed>");
                if (sanitized.has("oldPassword")) sanitized.put("oldPassword", "<removed>");
                if (sanitized.has("newPassword")) sanitized.put("newPassword", "<removed>");
                if (sanitized.has("authToken")) sanitized.put("authToken", "<removed>");
                if (sanitized.has("refreshToken")) sanitized.put("refreshToken", "<removed>");
                if (sanitized.has("pushToken")) sanitized.put("pushToken", "<removed>");
                // This indented text is logged and is also the request field of every error report
                // below.
                bodyString = sanitized.toString(2);
            } else {
                bodyString = "no payload";
            }
            Util.log("JsonHttpClient", bodyString);
        } catch (JSONException e) {
            Util.log("JsonHttpClient", e.getMessage(), e);
        }
        // On return the connection is open and, for POST or PUT, the body is already written; null
        // means a timeout or I/O failure that createConnection has logged.
        connection = createConnection(METHOD, ACCOUNT_ID, body, url);
        if (connection == null) {
            return null;
        }
        try {
            // readResponse queries the status itself and swallows I/O errors, so this step returns
            // null rather than throwing when the body cannot be read.
            result = readResponse(connection);
            // The raw response is reported if the status code cannot be read
            logRes = result;
            // Assigned before the branches so the catch blocks can report the real status; if
            // getResponseCode throws, code stays 0, which isErrorCode counts as an error.
            code = connection.getResponseCode();
            try {
                Util.log("JsonHttpClient", "Received from server (response code: " + code + "):");
                    // Parsed only to mask a top-level token field for the log; a non-JSON or null
                    // response lands in the catch and is logged raw, and result itself is never
                    // altered.
                    JSONObject responseJson = new JSONObject(result);
                    if (responseJson.has("token")) responseJson.put("token", "<removed>");
                    logRes = responseJson.toString(2);
            } catch (Exception i) {
                logRes = result;
            }
            Util.log("JsonHttpClient", logRes);
            // Every handled status builds the same shape: a 404 whose body reads abc returns an
            // object mapping "404" to abc plus the newline readResponse appends, with the text
            // left unparsed.
            if (code == 200) {
                if (result == null) {
                    // org.json's put removes the key when the value is null, so a missing body
                    // yields an empty object rather than a key holding null.
                    json = new JSONObject().put(String.valueOf(code), (Object) null);
                } else {
                    json = new JSONObject().put(String.valueOf(code), result);
                }
                if (sendErrorReports && isErrorCode(code)) {
                    Util.log("JsonHttpClient", "Server returned " + code + ", sending error report...");
                    Properties sendProperties = new Properties();
                    sendProperties.put("OBLENEX_MESSAGE", "Server returned status failure code");
                    sendProperties.put("OBLENEX_SERVER_STATUS_CODE", "" + code);
                    sendProperties.put("OBLENEX_SERVER_URL", "" + url[0].toString());
                    sendProperties.put("OBLENEX_SERVER_REQUEST", bodyString);
                    if (logRes != null) {
                        sendProperties.put("OBLENEX_SERVER_RESPONSE", logRes);
                    } else {
                        sendProperties.put("OBLENEX_SERVER_RESPONSE", "no response");
                    }
                    fi.oblenex.service.OblenexService.Debug.sendErrorReport(sendProperties, true);
                }
            } else if (code == 400) { // Bad Request
                if (result == null) {
                    json = new JSONObject().put(String.valueOf(code), (Object) null);
                } else {
                    json = new JSONObject().put(String.valueOf(code), result);
                }
                if (sendErrorReports && isErrorCode(code)) {
                    Util.log("JsonHttpClient", "Server returned " + code + ", sending error report...");
                    Properties sendProperties = new Properties();
                    sendProperties.put("OBLENEX_MESSAGE", "Server returned status failure code");
                    sendProperties.put("OBLENEX_SERVER_STATUS_CODE", "" + code);
                    sendProperties.put("OBLENEX_SERVER_URL", "" + url[0].toString());
                    sendProperties.put("OBLENEX_SERVER_REQUEST", bodyString);
                    if (logRes != null) {
                        sendProperties.put("OBLENEX_SERVER_RESPONSE", logRes);
                    } else {
                        sendProperties.put("OBLENEX_SERVER_RESPONSE", "no response");
                    }
                    fi.oblenex.service.OblenexService.Debug.sendErrorReport(sendProperties, true);
                }
            } else if (code == 401) { // Unauthorized
                // Runs before the retry decision, so the unauthorized handling happens even when
                // retry is false.
                OblenexLogic.handleUnauthorized();
                // Retry once if re-authentication succeeds
                if (retry && OblenexLogic.reauthenticate()) {
                    // The nested call passes retry as false, so a second 401 builds a normal
                    // result instead of recursing again; it opens its own connection and reads the
                    // stored token afresh.
                    json = requestWithRetry(false, METHOD, ACCOUNT_ID, body, url);
                } else if (result == null) {
                    json = new JSONObject().put(String.valueOf(code), (Object) null);
                } else {
                    json = new JSONObject().put(String.valueOf(code), result);
                }
                if (sendErrorReports && isErrorCode(code)) {
                    Util.log("JsonHttpClient", "Server returned " + code + ", sending error report...");
                    Properties sendProperties = new Properties();
                    sendProperties.put("OBLENEX_MESSAGE", "Server returned status failure code");
                    sendProperties.put("OBLENEX_SERVER_STATUS_CODE", "" + code);
                    sendProperties.put("OBLENEX_SERVER_URL", "" + url[0].toString());
                    sendProperties.put("OBLENEX_SERVER_REQUEST", bodyString);
                    if (logRes != null) {
                        sendProperties.put("OBLENEX_SERVER_RESPONSE", logRes);
                    } else {
                        sendProperties.put("OBLENEX_SERVER_RESPONSE", "no response");
                    }
                    fi.oblenex.service.OblenexService.Debug.sendErrorReport(sendProperties, true);
                }
            } else if (code == 403) { // Forbidden
                if (result == null) {
                    json = new JSONObject().put(String.valueOf(code), (Object) null);
                } else {
                   json = new JSONObject().put(String.valueOf(code), result);
                }
                
                if (sendErrorReports && isErrorCode(code)) {
                    Util.log("JsonHttpClient", "Server returned " + code + ", sending error report...");
                    Properties sendProperties = new Properties();
                    sendProperties.put("OBLENEX_MESSAGE", "Server returned status failure code");
                    sendProperties.put("OBLENEX_SERVER_STATUS_CODE", "" + code);
                    sendProperties.put("OBLENEX_SERVER_URL", "" + url[0].toString());
                    sendProperties.put("OBLENEX_SERVER_REQUEST", bodyString);
                    if (logRes != null) {
                        sendProperties.put("OBLENEX_SERVER_RESPONSE", logRes);
                    } else {
                        sendProperties.put("OBLENEX_SERVER_RESPONSE", "no response");
                    }
                    
                    fi.oblenex.service.OblenexService.Debug.sendErrorReport(sendProperties, true);
                }
            } else if (code == 404) { // Not found
                if (result == null) {
                    json = new JSONObject().put(String.valueOf(code), (Object) null);
                } else {
                   json = new JSONObject().put(String.valueOf(code), result);
                }
                
                if (sendErrorReports && isErrorCode(code)) {
                    Util.log("JsonHttpClient", "Server returned " + code + ", sending error report...");
                    Properties sendProperties = new Properties();
                    sendProperties.put("OBLENEX_MESSAGE", "Server returned status failure code");
                    sendProperties.put("OBLENEX_SERVER_STATUS_CODE", "" + code);
                    sendProperties.put("OBLENEX_SERVER_URL", "" + url[0].toString());
                    sendProperties.put("OBLENEX_SERVER_REQUEST", bodyString);
                    if (logRes != null) {
                        sendProperties.put("OBLENEX_SERVER_RESPONSE", logRes);
                    } else {
                        sendProperties.put("OBLENEX_SERVER_RESPONSE", "no response");
                    }
                    
                    fi.oblenex.service.OblenexService.Debug.sendErrorReport(sendProperties, true);
                }
            } else if (code == 410) { // Gone
                if (result == null) {
                    json = new JSONObject().put(String.valueOf(code), (Object) null);
                } else {
                    json = new JSONObject().put(String.valueOf(code), result);
                }
                
                if (sendErrorReports && isErrorCode(code)) {
                    Util.log("JsonHttpClient", "Server returned " + code + ", sending error report...");
                    Properties sendProperties = new Properties();
                    sendProperties.put("OBLENEX_MESSAGE", "Server returned status failure code");
                    sendProperties.put("OBLENEX_SERVER_STATUS_CODE", "" + code);
                    sendProperties.put("OBLENEX_SERVER_URL", "" + url[0].toString());
                    sendProperties.put("OBLENEX_SERVER_REQUEST", bodyString);
                    if (logRes != null) {
                        sendProperties.put("OBLENEX_SERVER_RESPONSE", logRes);
                    } else {
                        sendProperties.put("OBLENEX_SERVER_RESPONSE", "no response");
                    }
                    
                    fi.oblenex.service.OblenexService.Debug.sendErrorReport(sendProperties, true);
                }
            } else { // unexpected status code
                // Any status without its own branch, such as 201 or 500, becomes a
                // ServiceException so the catch below logs and reports it and json stays null.
                throw new ServiceException(url[0] + " returned HTTP " + connection.getResponseCode());
            }
            // Reached only when no exception occurs; each catch below therefore disconnects on its
            // own path.
            connection.disconnect();
        } catch (IOException e) {
            Util.log("JsonHttpClient", "ERROR_SERVER_CONNECTION", e);
            if (sendErrorReports && isErrorCode(code)) {
                Util.log("JsonHttpClient", "Server returned " + code + ", sending error report...");
                Properties sendProperties = new Properties();
                sendProperties.put("OBLENEX_MESSAGE", "Server returned status failure code");
                sendProperties.put("OBLENEX_SERVER_STATUS_CODE", "" + code);
                sendProperties.put("OBLENEX_SERVER_URL", "" + url[0].toString());
                sendProperties.put("OBLENEX_SERVER_REQUEST", bodyString);
                if (logRes != null) {
                    sendProperties.put("OBLENEX_SERVER_RESPONSE", logRes);
                } else {
                    sendProperties.put("OBLENEX_SERVER_RESPONSE", "no response");
                }
                
                fi.oblenex.service.OblenexService.Debug.sendErrorReport(sendProperties, true);
            }
            connection.disconnect();
        } catch (ServiceException e) { // Unknown error
            Util.log("JsonHttpClient", "ERROR_SERVER_CONNECTION", e);
            if (sendErrorReports && isErrorCode(code)) {
                Util.log("JsonHttpClient", "Server returned " + code + ", sending error report...");
                Properties sendProperties = new Properties();
                sendProperties.put("OBLENEX_MESSAGE", "Server returned status failure code");
                sendProperties.put("OBLENEX_SERVER_STATUS_CODE", "" + code);
                sendProperties.put("OBLENEX_SERVER_URL", "" + url[0].toString());
                sendProperties.put("OBLENEX_SERVER_REQUEST", bodyString);
                if (logRes != null) {
                    sendProperties.put("OBLENEX_SERVER_RESPONSE", logRes);
                } else {
                    sendProperties.put("OBLENEX_SERVER_RESPONSE", "no response");
                }
                
                fi.oblenex.service.OblenexService.Debug.sendErrorReport(sendProperties, true);
            }
            connection.disconnect();
        } catch (JSONException e) {
            Util.log("JsonHttpClient", e.getMessage(), e);
            if (sendErrorReports && isErrorCode(code)) {
                Util.log("JsonHttpClient", "Server returned " + code + ", sending error report...");
                Properties sendProperties = new Properties();
                sendProperties.put("OBLENEX_MESSAGE", "Server returned status failure code");
                sendProperties.put("OBLENEX_SERVER_STATUS_CODE", "" + code);
                sendProperties.put("OBLENEX_SERVER_URL", "" + url[0].toString());
                sendProperties.put("OBLENEX_SERVER_REQUEST", bodyString);
                if (logRes != null) {
                    sendProperties.put("OBLENEX_SERVER_RESPONSE", logRes);
                } else {
                    sendProperties.put("OBLENEX_SERVER_RESPONSE", "no response");
                }
                
                fi.oblenex.service.OblenexService.Debug.sendErrorReport(sendProperties, true);
            }
            connection.disconnect();
        } catch (Throwable e) {
            if (sendErrorReports && isErrorCode(code)) {
                Util.log("JsonHttpClient", "Server returned " + code + ", sending error report...");
                Properties sendProperties = new Properties();
                sendProperties.put("OBLENEX_MESSAGE", "Server returned status failure code");
                sendProperties.put("OBLENEX_SERVER_STATUS_CODE", "" + code);
                sendProperties.put("OBLENEX_SERVER_URL", "" + url[0].toString());
                sendProperties.put("OBLENEX_SERVER_REQUEST", bodyString);
                if (logRes != null) {
                    sendProperties.put("OBLENEX_SERVER_RESPONSE", logRes);
                } else {
                    sendProperties.put("OBLENEX_SERVER_RESPONSE", "no response");
                }
                
                fi.oblenex.service.OblenexService.Debug.sendErrorReport(sendProperties, true);
            }
            connection.disconnect();
            throw e;
        }
        // Callers must tell null, meaning no usable response, apart from an object keyed by an
        // error code.
        return json;
    }

    /**
     * Every header and the streaming mode must be set before getOutputStream or connect, since
     * HttpURLConnection rejects such settings once the connection is open.
     */
    private HttpURLConnection createConnection(final String METHOD, final int ACCOUNT_ID,
                                                JSONObject body, URL... url) {
        try {
            HttpURLConnection connection;

            // Read on every call, so the nested retry after re-authentication sends whatever token
            // the repository then holds.
            String authToken = AppRepository.getInstance(fi.oblenex.service.common.Util.getContext()).getAuthTokenJson();
            connection = (HttpURLConnection) url[0].openConnection();
            // When the stored value equals this sentinel string the Authorization header is left
            // out; any other value is sent as a bearer token.
            if (!authToken.equals("RESULT_AUTH_TOKEN_NOT_AVAILABLE")) {
                connection.setRequestProperty("Authorization", "Bearer " + authToken);
            }
            connection.setRequestMethod(METHOD);
            // A connect timeout of 15000 ms ends in the SocketTimeoutException clause below; a
            // read timeout only surfaces later in requestWithRetry as an IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Language", "en-US");
            connection.setRequestProperty("Connection", "Keep-Alive");
            // Zero stands for no account, so the accountId header goes out for any other id,
            // negative ones included.
            if (ACCOUNT_ID != 0)
                connection.setRequestProperty("accountId", String.valueOf(ACCOUNT_ID));
            connection.setRequestProperty("X-OblenexUserAgent", OblenexLogic.getUserAgent());
            if (METHOD.equals("GET"))
                connection.setDoInput(true);
            // A body is written only for POST and PUT; other methods send none even when body is
            // given.
            if ((METHOD.equals("POST") || METHOD.equals("PUT")) && body != null) {
                String jsonBody = body.toString();
                byte[] outputInBytes = jsonBody.getBytes(StandardCharsets.UTF_8);
                // The declared length is the UTF-8 byte count of the body text, and fixed-length
                // mode must be set before getOutputStream is called.
                connection.setFixedLengthStreamingMode(outputInBytes.length);
                connection.setDoOutput(true);
                // getOutputStream opens the connection, which is why all request properties above
                // come first.
                DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
                // DataOutputStream.writeBytes keeps only the low eight bits of each char of the
                // converted string.
                outputStream.writeBytes(Util.convertUtf8ToLatin1(String.valueOf(body)));
                outputStream.flush();
                outputStream.close();
            }
            // For POST or PUT the connection is already open from getOutputStream and this call
            // does nothing; for other methods it opens the connection here.
            connection.connect();
            return connection;
        } catch (SocketTimeoutException e) {
            Util.log("JsonHttpClient", "Connection timeout exception " + url[0] + " returned HTTP " + e);
            return null;
        } catch (IOException e2) {
            Util.log("JsonHttpClient", "No Internet " + url[0] + " returned HTTP " + e2);
            return null;
        }
    }

    /**
     * Returns the whole body with each line ending in a newline, or null when there is no stream
     * or reading fails; a body a\r\nb comes back as a\nb\n.
     */
    private String readResponse(final HttpURLConnection connection) {
        BufferedReader responseReader;
        StringBuilder builder;
        String line;
        String result = null;
        try {
            InputStream inputS = null;
            // Any status other than 200, including other 2xx codes, reads the error stream, which
            // HttpURLConnection returns as null when there is no error body, so result then stays
            // null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                inputS = connection.getErrorStream();
            } else {
                if (connection.getInputStream() != null) {
                    inputS = connection.getInputStream();
                }
            }
            if (inputS != null) {
                // No charset is passed, so the bytes are decoded with the platform default
                // charset.
                responseReader = new BufferedReader(new InputStreamReader(inputS));
                builder = new StringBuilder();
                while ((line = responseReader.readLine()) != null) {
                    builder.append(line).append("\n");
                }
                responseReader.close();
                result = builder.toString();
            }
        } catch (IOException e) {
            // The failure is printed rather than sent through Util.log, and null is returned
            // instead of throwing.
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Only 200, 401 and 403 count as non-errors; 400, 404, 410, 500 and the initial 0 all return
     * true and lead to a report when diagnostics are on.
     */
    private boolean isErrorCode(final int code) {
        return code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_UNAUTHORIZED
                && code != HttpURLConnection.HTTP_FORBIDDEN;
    }
}
