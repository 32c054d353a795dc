// Stand-in for the Intercom support chat SDK (io.intercom.android:intercom-sdk-base; the served
// versions either lack this API or need Compose): outcome of a user call.
package io.intercom.android.sdk;

public interface IntercomStatusCallback {
    void onSuccess();

    void onFailure(IntercomError intercomError);
}
