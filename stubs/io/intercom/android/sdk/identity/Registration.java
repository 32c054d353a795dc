// Stand-in for the Intercom support chat SDK (io.intercom.android:intercom-sdk-base): who logs in.
package io.intercom.android.sdk.identity;

public class Registration {
    private String userId;
    private String email;

    public Registration withUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public Registration withEmail(String email) {
        this.email = email;
        return this;
    }

    public String getUserId() {
        return userId;
    }

    public String getEmail() {
        return email;
    }
}
