// Stand-in for FirebaseUI Auth (com.firebaseui:firebase-ui-auth, whose POM cannot be resolved here):
// builds the intent of the sign-in screen (PhoneSignInActivity) and signs out.
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;

public class AuthUI {
    private static final AuthUI INSTANCE = new AuthUI();

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public Task<Void> signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
        return Tasks.forResult(null);
    }

    public static final class IdpConfig {
        public static final String PHONE = "phone";
        private final String providerId;

        private IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public String getProviderId() {
            return providerId;
        }

        public static final class PhoneBuilder {
            public IdpConfig build() {
                return new IdpConfig(PHONE);
            }
        }
    }

    public final class SignInIntentBuilder {
        private int theme;
        private final List<IdpConfig> providers = new ArrayList<>();

        public SignInIntentBuilder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> idpConfigs) {
            providers.clear();
            providers.addAll(idpConfigs);
            return this;
        }

        public Intent build() {
            ArrayList<String> ids = new ArrayList<>();
            for (IdpConfig c : providers) ids.add(c.getProviderId());
            Intent intent = new Intent(PhoneSignInActivity.ACTION_SIGN_IN);
            intent.putExtra(PhoneSignInActivity.EXTRA_THEME, theme);
            intent.putStringArrayListExtra(PhoneSignInActivity.EXTRA_PROVIDERS, ids);
            return intent;
        }
    }
}
