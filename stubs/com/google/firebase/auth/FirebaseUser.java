// Stand-in for Firebase Auth (com.google.firebase:firebase-auth, not served by any registry): a user
// signed in with a phone number. Its ID token is an unsigned JWT (alg "none") whose claims carry the
// uid ("sub", "user_id") and the "phone_number", for the app to hand to its backend.
package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

public class FirebaseUser {
    static final long TOKEN_LIFETIME_SECONDS = TimeUnit.HOURS.toSeconds(1);

    private final String uid;
    private final String phoneNumber;
    private String idToken;
    private long tokenExpiresAt;

    FirebaseUser(String uid, String phoneNumber) {
        this.uid = uid;
        this.phoneNumber = phoneNumber;
    }

    public String getUid() {
        return uid;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * Returns the cached token while it is valid, unless forceRefresh; else issues a new one.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        long now = System.currentTimeMillis() / 1000;
        if (forceRefresh || idToken == null || now >= tokenExpiresAt) {
            try {
                JSONObject claims = new JSONObject()
                        .put("iss", "firebase-auth-standin")
                        .put("sub", uid)
                        .put("user_id", uid)
                        .put("phone_number", phoneNumber)
                        .put("iat", now)
                        .put("exp", now + TOKEN_LIFETIME_SECONDS);
                idToken = encode("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + encode(claims.toString()) + ".";
                tokenExpiresAt = now + TOKEN_LIFETIME_SECONDS;
            } catch (JSONException e) {
                return Tasks.forException(e);
            }
        }
        return Tasks.forResult(new GetTokenResult(idToken));
    }

    private static String encode(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
