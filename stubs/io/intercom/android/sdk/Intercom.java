// Stand-in for the Intercom support chat SDK (io.intercom.android:intercom-sdk-base; the served
// versions either lack IntercomStatusCallback/IntercomError or need Compose, which aapt 1 cannot
// build): an in-process client that keeps the workspace keys, the logged-in user, its attributes
// and the messages composed; nothing leaves the device.
package io.intercom.android.sdk;

import android.app.Application;

import io.intercom.android.sdk.identity.Registration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Intercom {
    public static final int ERROR_NOT_INITIALIZED = 1;
    public static final int ERROR_NO_USER = 2;
    private static Intercom client;

    private final String apiKey;
    private final String appId;
    private Registration user;
    private final Map<String, Object> attributes = new HashMap<>();
    private final List<String> composedMessages = new ArrayList<>();

    private Intercom(String apiKey, String appId) {
        this.apiKey = apiKey;
        this.appId = appId;
    }

    public static synchronized void initialize(Application application, String apiKey, String appId) {
        client = new Intercom(apiKey, appId);
    }

    public static synchronized Intercom client() {
        if (client == null) throw new IllegalStateException("Please call Intercom.initialize() before requesting the client.");
        return client;
    }

    public String getAppId() {
        return appId;
    }

    public void loginIdentifiedUser(Registration registration, IntercomStatusCallback callback) {
        if (apiKey == null || apiKey.isEmpty() || appId == null || appId.isEmpty()) {
            callback.onFailure(new IntercomError(ERROR_NOT_INITIALIZED, "Intercom has no API key or app id"));
            return;
        }
        user = registration;
        callback.onSuccess();
    }

    public void updateUser(UserAttributes userAttributes, IntercomStatusCallback callback) {
        if (user == null) {
            callback.onFailure(new IntercomError(ERROR_NO_USER, "No user is logged in"));
            return;
        }
        attributes.putAll(userAttributes.toMap());
        callback.onSuccess();
    }

    public Registration getUser() {
        return user;
    }

    public Map<String, Object> getUserAttributes() {
        return attributes;
    }

    public void displayMessageComposer(String initialMessage) {
        composedMessages.add(initialMessage);
    }

    public List<String> getComposedMessages() {
        return composedMessages;
    }

    public void logout() {
        user = null;
        attributes.clear();
    }

    public void reset() {
        logout();
    }
}
