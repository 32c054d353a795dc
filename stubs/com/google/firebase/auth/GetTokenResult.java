// Stand-in for Firebase Auth (com.google.firebase:firebase-auth, not served by any registry): the
// result of FirebaseUser.getIdToken.
package com.google.firebase.auth;

public class GetTokenResult {
    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
