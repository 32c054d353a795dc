// Stand-in for FirebaseUI Auth (com.firebaseui:firebase-ui-auth): the outcome of the sign-in screen.
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {
    static final String EXTRA_PROVIDER = "com.firebase.ui.auth.provider";
    static final String EXTRA_PHONE_NUMBER = "com.firebase.ui.auth.phoneNumber";

    private final String providerType;
    private final String phoneNumber;

    IdpResponse(String providerType, String phoneNumber) {
        this.providerType = providerType;
        this.phoneNumber = phoneNumber;
    }

    /**
     * Null when the screen was left without signing in.
     */
    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null || !resultIntent.hasExtra(EXTRA_PROVIDER)) return null;
        return new IdpResponse(resultIntent.getStringExtra(EXTRA_PROVIDER), resultIntent.getStringExtra(EXTRA_PHONE_NUMBER));
    }

    public String getProviderType() {
        return providerType;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    Intent toIntent() {
        return new Intent().putExtra(EXTRA_PROVIDER, providerType).putExtra(EXTRA_PHONE_NUMBER, phoneNumber);
    }
}
