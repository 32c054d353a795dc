// Stand-in for FirebaseUI Auth's phone sign-in screen (com.firebaseui:firebase-ui-auth): asks for a
// phone number and signs that user in to the Firebase Auth stand-in (no SMS code is sent).
// Started by AuthUI's sign-in intent (action ACTION_SIGN_IN; declared in the manifest).
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;

public class PhoneSignInActivity extends Activity {
    public static final String ACTION_SIGN_IN = "com.firebase.ui.auth.action.SIGN_IN";
    static final String EXTRA_THEME = "com.firebase.ui.auth.theme";
    static final String EXTRA_PROVIDERS = "com.firebase.ui.auth.providers";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(EXTRA_THEME, 0);
        if (theme != 0) setTheme(theme);
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText phone = new EditText(this);
        phone.setId(android.R.id.input);
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        Button verify = new Button(this);
        verify.setId(android.R.id.button1);
        verify.setText(android.R.string.ok);
        verify.setOnClickListener(v -> signIn(phone.getText().toString().trim()));
        layout.addView(phone);
        layout.addView(verify);
        setContentView(layout);
        setResult(RESULT_CANCELED);
    }

    private void signIn(String phoneNumber) {
        if (phoneNumber.isEmpty()) return;
        FirebaseAuth.getInstance().signInWithPhoneNumber(phoneNumber);
        setResult(RESULT_OK, new IdpResponse(AuthUI.IdpConfig.PHONE, phoneNumber).toIntent());
        finish();
    }
}
