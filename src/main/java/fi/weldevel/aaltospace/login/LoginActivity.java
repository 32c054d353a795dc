/*
 * Runs the login screen as a Mosby MVP view. It starts one of several sign-in flows as child
 * activities, sends their results to LoginPresenter, and reacts to the presenter's callbacks by
 * showing progress or errors or by moving on to the next screen. Dependencies are injected through
 * a component before super.onCreate, and createPresenter hands the injected presenter to
 * MvpActivity. The launching intent can open a logout dialog, a B2C logout page or the OBLENEX
 * login straight away. After a successful login, session store flags choose between the whats-new,
 * main and identity selection screens, and the activity finishes.
 */
package fi.weldevel.aaltospace.login;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.hannesdorfmann.mosby3.mvp.MvpActivity;

import fi.weldevel.aaltospace.MainActivity;
import fi.weldevel.aaltospace.R;
import fi.weldevel.aaltospace.SpaceApplication;
import fi.weldevel.aaltospace.di.modules.LoginModule;
import fi.weldevel.aaltospace.identity.IdentitySelectionActivity;
import fi.weldevel.aaltospace.utils.B2CHelper;
import fi.weldevel.aaltospace.utils.SessionStore;
import fi.weldevel.aaltospace.utils.SnackbarHelper;
import fi.weldevel.aaltospace.whats_new.WhatsNewActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Arrays;
import java.util.Calendar;

import javax.inject.Inject;

import net.openid.appauth.AuthorizationService;

public class LoginActivity extends MvpActivity<LoginView, LoginPresenter> implements LoginView {

    private static final String TAG = LoginActivity.class.getCanonicalName();

    /**
     * Request codes for startActivityForResult; they only need to differ from each other so
     * onActivityResult can tell which flow returned. EMAIL_SIGN_IN serves both the campus B2C
     * login and the OBLENEX login.
     */
    private static final int EMAIL_SIGN_IN = 44454;
    private static final int RC_SIGN_IN = 44455;
    private static final int AALTO_EMAIL_SIGN_IN = 44456;

    /**
     * Keys and values read back from result intents in onActivityResult. AUTH_FAILURE_REASON holds
     * either AUTH_FAILURE_REASON_OTHER, which shows a snackbar, or any other value, which opens
     * the missing phone number dialog.
     */
    public static final String AUTH_FAILURE_REASON = "AUTH_FAILURE_REASON";
    public static final String AUTH_FAILURE_REASON_OTHER = "AUTH_FAILURE_REASON_OTHER";
    public static final String AUTH_FAILURE_REASON_EMAIL_MISSING = "AUTH_FAILURE_REASON_EMAIL_MISSING";
    public static final String GRAPH_TOKEN = "GRAPH_TOKEN";
    public static final String POLICY = "POLICY";
    public static final String MW_TOKEN = "MW_TOKEN";
    public static final String USER_PHONE_NUMBER = "USER_PHONE_NUMBER";

    @BindView(R.id.campus_user_login_button) Button campusUserLoginButton;
    @BindView(R.id.login_button) Button loginButton;
    @BindView(R.id.small_print) TextView smallPrint;
    @BindView(R.id.login_layout) RelativeLayout loginLayout;
    @BindView(R.id.loading) View loadingView;
    @BindView(R.id.reset_password_link) TextView resetPasswordButton;
    @BindView(R.id.privacy_notice_link) TextView privacyNoticeButton;
    @BindView(R.id.terms_and_conditions_link) TextView termsButton;

    /**
     * Set by injectDeps. createPresenter hands loginPresenter to MvpActivity, and the rest of the
     * class reaches it through presenter.
     */
    @Inject LoginPresenter loginPresenter;
    @Inject SessionStore sessionStore;
    @Inject AuthorizationService authorizationService;

    /**
     * key is the constant's own name, so OBLENEX.key is the string OBLENEX, used as the extra name
     * for the B2C request, the B2C result and the MainActivity intent.
     */
    public enum Action {
        OBLENEX;
        public String key = name();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Injection must come before super.onCreate because MvpActivity obtains its presenter
        // there through createPresenter, which returns the injected field and would still be null
        // otherwise.
        injectDeps();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        // Binding must follow setContentView so that the bound view ids exist in the inflated
        // layout.
        ButterKnife.bind(this);
        // The small print resource takes the current calendar year as its format argument.
        smallPrint.setText(
                getString(R.string.small_print, Calendar.getInstance().get(Calendar.YEAR))
        );

        Intent intent = getIntent();
        // The start modes are exclusive and checked in this order: unauthorized, then email_login,
        // then the oblenex flag. A boolean extra that is present but false does not trigger its
        // mode.
        if (intent.hasExtra("unauthorized") && intent.getBooleanExtra("unauthorized", false))
            showLogoutReason();
        else if (intent.hasExtra("email_login") && intent.getBooleanExtra("email_login", false)
            && intent.getStringExtra("policy") != null) {

            // The policy extra selects the B2C logout URI, which opens in a custom tab built with
            // the injected AuthorizationService.
            Uri uri = B2CHelper.Companion.getLogoutUri(this, intent.getStringExtra("policy"));
            B2CHelper.Companion.buildLogoutCustomTabIntent(this, authorizationService, uri).launchUrl(this, uri);
        }
        else if (intent.hasExtra(LoginActivity.Action.OBLENEX.key) && intent.getBooleanExtra(LoginActivity.Action.OBLENEX.key, false))
            startLoginFlow(createIntentFor(true), EMAIL_SIGN_IN);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including when the user comes back from a child login activity, not
        // only after onCreate.
        presenter.checkForCredentials();
    }


    private void showLogoutReason() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.relogin_needed))
                .setMessage(getString(R.string.you_were_logged_out))
                .setPositiveButton(getString(R.string.ok), (di, i) -> di.cancel())
                .show();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context sends this activity's layout inflation through ViewPump, so
        // its interceptors apply to the views inflated in onCreate.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public LoginPresenter createPresenter() {
        return loginPresenter;
    }

    @OnClick(R.id.login_button)
    public void onLoginButtonClicked() {

        Spanned alertText = Html.fromHtml(getString(R.string.aalto_student_login_alert_text));

        AlertDialog loginDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.attention))
                .setMessage(alertText)
                .setNegativeButton(getString(R.string.Cancel), (di, i) -> di.dismiss())
                .setPositiveButton(getString(R.string.ok), (di, i) -> {
                    di.cancel();
                    // Confirming the dialog starts FirebaseUI sign-in with phone as the only
                    // provider; its result returns under RC_SIGN_IN.
                    Intent smsIntent = AuthUI.getInstance()
                            .createSignInIntentBuilder()
                            .setTheme(R.style.AppTheme)
                            .setAvailableProviders(Arrays.asList(
                                    new AuthUI.IdpConfig.PhoneBuilder().build()
                            ))
                            .build();

                    startActivityForResult(smsIntent, RC_SIGN_IN);
                })
                .create();
        // The message view only exists once the dialog is shown, so show must come first; the
        // movement method then makes the links in the HTML alert text clickable.
        loginDialog.show();
        ((TextView)loginDialog.findViewById(android.R.id.message))
                .setMovementMethod(LinkMovementMethod.getInstance());
    }

    @OnClick(R.id.campus_user_login_button)
    void onLoginWithCampusEmailButtonClicked() {
        // Opens B2C in LOGIN mode without the OBLENEX extra; the OBLENEX start mode in onCreate
        // builds the same intent with it.
        startLoginFlow(createIntentFor(false), EMAIL_SIGN_IN);
    }

    @OnClick(R.id.email_login)
    void onLoginWithAaltoEmailButton() {
        // Gets its own request code because its result carries MW_TOKEN and USER_PHONE_NUMBER
        // instead of GRAPH_TOKEN and POLICY.
        startLoginFlow(new Intent(this, StudentLoginActivity.class), AALTO_EMAIL_SIGN_IN);
    }

    private Intent createIntentFor(final boolean oblenex) {
        Intent intent = B2CLoginActivity.Companion.create(this, B2CLoginActivity.Action.LOGIN);
        if (oblenex)
            intent.putExtra(Action.OBLENEX.key, true);
        return intent;
    }

    private void startLoginFlow(Intent intent, final int requestCodeForResult) {
        startActivityForResult(intent, requestCodeForResult);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are dispatched by request code, and each branch returns so that only one handler
        // runs.
        if(requestCode == RC_SIGN_IN) {
            IdpResponse.fromResultIntent(data);
            return;
        }

        if (requestCode == EMAIL_SIGN_IN) {
            // Only RESULT_OK reaches the presenter, so a cancelled B2C login leaves the screen
            // unchanged. The oblenex flag comes back in the result extras.
            if (resultCode == RESULT_OK)
                presenter.onLoginResult(
                    data.getStringExtra(GRAPH_TOKEN),
                    data.getStringExtra(POLICY),
                    data.getBooleanExtra(Action.OBLENEX.key, false)
                );
            return;
        }

        // Any request code other than the three above is ignored.
        if (requestCode != AALTO_EMAIL_SIGN_IN)
            return;

        // A failure with no data, or with no reason extra, shows nothing. A reason equal to
        // AUTH_FAILURE_REASON_OTHER, ignoring case, shows the generic failure snackbar; any other
        // reason, such as AUTH_FAILURE_REASON_EMAIL_MISSING, opens the phone number dialog.
        if (resultCode == RESULT_OK)
            presenter.onAaltoEmailLoginSuccessful(
                data.getStringExtra(MW_TOKEN),
                data.getStringExtra(USER_PHONE_NUMBER)
            );
        else if (data != null && data.hasExtra(AUTH_FAILURE_REASON)) {
            if (data.getStringExtra(AUTH_FAILURE_REASON).equalsIgnoreCase(AUTH_FAILURE_REASON_OTHER))
                SnackbarHelper.make(loginLayout, R.string.login_failed, 0).show();
            else
                showPhoneNumberMissingDialog();
        }
    }

    private void showPhoneNumberMissingDialog() {

        // Close only dismisses the dialog; the other two buttons open the idcard_url and
        // workday_url resources with ACTION_VIEW.
        new AlertDialog.Builder(this, R.style.AlertDialogTheme)
            .setTitle(getString(R.string.phone_number_missing))
            .setMessage(getString(R.string.phone_number_missing_explanation))
            .setPositiveButton(R.string.close, (dialogInterface, i) -> dialogInterface.cancel())
            .setNegativeButton(R.string.idcard, (dialogInterface, i) -> startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.idcard_url)))
            ))
            .setNeutralButton(R.string.workday, (dialogInterface, i) -> startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.workday_url)))
            ))
            .show();
    }

    @Override
    public void onLoginSuccessful(final boolean oblenexLogin) {
        // A oblenex login marks onboarding and profile info as seen, so it never opens
        // WhatsNewActivity.
        if (oblenexLogin) {
            sessionStore.setHasSeenOnboarding(true);
            sessionStore.setHasSeenProfileInfo(true);
        }

        // Example: a first non-OBLENEX login with onboarding unseen marks the find button as seen
        // and opens WhatsNewActivity; a later login with an identity already chosen goes to
        // MainActivity.
        if (!sessionStore.hasSeenOnboarding()) {
            sessionStore.setHasSeenFindButton(true);
            startActivity(new Intent(this, WhatsNewActivity.class));
        }
        else if (sessionStore.hasSelectedIdentity()) {
            Intent intent = new Intent(this, MainActivity.class);
            // Only MainActivity receives the OBLENEX flag; the other two destinations get no login
            // extras.
            intent.putExtra(LoginActivity.Action.OBLENEX.key, oblenexLogin);
            startActivity(intent);
        }
        else
            startActivity(IdentitySelectionActivity.Companion.createIntent(this,null));

        // Finishing takes the login screen off the back stack, so pressing back on the next screen
        // does not return here.
        finish();
    }

    @Override
    public void onLoginFailed() {
        // Clears the loading state first so the buttons can be used again for a retry.
        loading(false);
        SnackbarHelper.make(loginLayout, R.string.login_failed, 0).show();
    }

    @Override
    public void loading(boolean loading) {
        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        // Disable buttons (no actions while loading)
        campusUserLoginButton.setEnabled(!loading);
        loginButton.setEnabled(!loading);
        resetPasswordButton.setEnabled(!loading);
        privacyNoticeButton.setEnabled(!loading);
        termsButton.setEnabled(!loading);
    }

    @Override
    public void showLogoutMessage(LoginPresenter.LogoutReason logoutReason) {
        // The same snackbar text is shown whatever logoutReason is passed.
        SnackbarHelper.make(loginLayout, R.string.you_were_logged_out, 0).show();
    }

    private void injectDeps() {
        // Adds a LoginModule built on this activity to the application component, then fills this
        // activity's @Inject fields.
        SpaceApplication.getAppComponent(getApplicationContext())
                .plus(new LoginModule(this))
                .inject(this);
    }

    @OnClick(R.id.privacy_notice_link)
    public void onPrivacyNoticeClicked() {
        Intent privacyIntent = getViewIntent(this, getString(R.string.privacy_notice_url));
        // A null intent means nothing can open the URL, so the tap does nothing.
        if (privacyIntent != null)
            startActivity(privacyIntent);
    }

    @OnClick(R.id.terms_and_conditions_link)
    public void onTermsOfServiceClicked() {
        Intent termsIntent = getViewIntent(this, getString(R.string.terms_and_conditions_url));
        if (termsIntent != null)
            startActivity(termsIntent);
    }

    public static Intent getViewIntent(Context context, String url) {
        Uri uriUrl = Uri.parse(url);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        // resolveActivity checks that some activity handles ACTION_VIEW for this URI; without one,
        // startActivity would throw ActivityNotFoundException, so null is returned for callers to
        // check.
        if(launchBrowser.resolveActivity(context.getPackageManager()) != null)
            return launchBrowser;
        return null;
    }

    @OnClick(R.id.reset_password_link) public void onResetPasswordLink() {
        // Reset password uses plain startActivity, so its outcome never reaches onActivityResult.
        startActivity(B2CLoginActivity.Companion.create(this, B2CLoginActivity.Action.RESET_PASSWORD));
    }

}
