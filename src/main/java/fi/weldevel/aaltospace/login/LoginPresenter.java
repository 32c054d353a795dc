/*
 * Drives the login screen. At startup it decides whether a stored session can be reused; otherwise
 * it exchanges a Firebase ID token, an email-login token or a web login token for backend
 * credentials. Each successful exchange runs the same chain: save the credentials in SessionStore,
 * await the Firebase messaging token, store it, register the device with the backend, and mark the
 * token as sent. Only after that chain emits is the view told that login succeeded and the user
 * registered with Intercom. An error at any step ends in onLoginFailed on the view.
 */
package fi.weldevel.aaltospace.login;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;

import fi.weldevel.aaltospace.ReductorPresenter;
import fi.weldevel.aaltospace.api.IRealService;
import fi.weldevel.aaltospace.models.AuthResponse;
import fi.weldevel.aaltospace.models.Device;
import fi.weldevel.aaltospace.models.MobileAuthPayload;
import fi.weldevel.aaltospace.models.OpenAuthPayload;
import fi.weldevel.aaltospace.models.Phone;
import fi.weldevel.aaltospace.models.PhoneNumberFactory;
import fi.weldevel.aaltospace.models.PushRegistrationPayload;
import fi.weldevel.aaltospace.utils.Logout;
import fi.weldevel.aaltospace.utils.RxUtils;
import fi.weldevel.aaltospace.utils.SessionStore;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.IntercomError;
import io.intercom.android.sdk.IntercomStatusCallback;
import io.intercom.android.sdk.UserAttributes;
import io.intercom.android.sdk.identity.Registration;

import java.util.UUID;
import java.util.concurrent.ExecutionException;

import rx.Observable;

import timber.log.Timber;

public class LoginPresenter extends ReductorPresenter<LoginView> {

    private final IRealService service;
    private final SessionStore sessionStore;
    private final Intercom intercom;
    private final PackageInfo packageInfo;
    private final Logout logout;
    private final PhoneNumberFactory phoneNumberFactory;

    /**
     * Reason handed to showLogoutMessage; SoSorryForTheLogout is the only value.
     */
    enum LogoutReason {
        SoSorryForTheLogout
    }

    public LoginPresenter(Context context, IRealService service, SessionStore sessionStore, Intercom intercom, PackageInfo packageInfo, Logout logout, PhoneNumberFactory phoneNumberFactory) {
        super(context);
        this.service = service;
        this.sessionStore = sessionStore;
        this.intercom = intercom;
        this.packageInfo = packageInfo;
        this.logout = logout;
        this.phoneNumberFactory = phoneNumberFactory;
    }

    /**
     * Runs Logout while the view shows the loading state, then hides loading and tells the view
     * why the user was logged out.
     */
    private void doLogout() {
        ifViewAttached(it -> {
            it.loading(true);
            logout.invoke();
            it.loading(false);
            it.showLogoutMessage(LogoutReason.SoSorryForTheLogout);
        });
    }

    /**
     * A pending migration logout takes priority over any existing session. Otherwise, a stored
     * session is reused only when a Firebase user exists or the store marks an email login, and
     * the store reports itself valid. If the session is not valid, authentication is redone
     * through the Firebase user. With neither a user nor an email login, nothing happens.
     */
    public void checkForCredentials() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (sessionStore.needsMigrationLogout()) {
            doLogout();
            return;
        }

        if (user != null || sessionStore.isEmailLogin()) {
            if (!sessionStore.isValid()) {
                authToBackend(user);
            } else {
                onCredentialsChecked();
            }
        }
    }

    /**
     * The phone number is saved before the token is sent, so it is already stored when the login
     * chain and the later Intercom step run.
     */
    void onAaltoEmailLoginSuccessful(String mwToken, String phoneNumber) {
        sessionStore.setPhoneNumber(phoneNumber);
        sendPayload(mwToken);
    }

    /**
     * Saves the IDP policy and shows loading before the web token exchange. oblenexFlow is carried
     * through unchanged to onLoginSuccessful.
     */
    void onLoginResult(String token, String policy, boolean oblenexFlow) {
        sessionStore.setIDPPolicy(policy);
        ifViewAttached(view -> view.loading(true));
        sendPayload(token, oblenexFlow);
    }

    /**
     * mwToken is used directly as the backend credential, so no authenticate request is made. It
     * is wrapped in an AuthResponse and stored with isEmailLogin true.
     */
    private void sendPayload(final String mwToken) {
        Observable<JsonObject> call = withMobileAuthCall(Observable.just(new AuthResponse(mwToken)), true);
        call.subscribe(object -> onLoggedIn(false), throwable -> {
            Timber.e(throwable, "Something went wrong");
            ifViewAttached(LoginView::onLoginFailed);
        });
    }

    /**
     * Exchanges the Firebase-based payload through service.authenticate. The credentials are
     * stored as a non-email login, so a later checkForCredentials only reuses them while a
     * Firebase user exists.
     */
    private void sendPayload(final MobileAuthPayload payload) {
        Observable<JsonObject> call = withMobileAuthCall(service.authenticate(payload), false);
        call.subscribe(object -> onLoggedIn(false), throwable -> {
            Timber.e(throwable, "Something went wrong");
            ifViewAttached(LoginView::onLoginFailed);
        });
    }

    /**
     * Each step runs only after the previous one emits. If any step errors, the remaining steps
     * are skipped, setFcmTokenSent(true) is among them, and the subscriber's error branch runs.
     * map yields the messaging token Task, and awaitForTask turns it into the token string.
     */
    private Observable<JsonObject> withMobileAuthCall(Observable<AuthResponse> call, boolean isEmailLogin) {
        return call
                .doOnNext(r -> sessionStore.setCredentials(r, isEmailLogin))
                .map(__ -> FirebaseMessaging.getInstance().getToken())
                .flatMap(this::awaitForTask)
                .doOnNext(sessionStore::setFcmToken)
                .flatMap(s -> service.registerDevice(new PushRegistrationPayload(new Device(s))))
                .doOnNext(__ -> sessionStore.setFcmTokenSent(true))
                .compose(RxUtils.applySchedulers());
    }

    /**
     * Builds an OpenAuthPayload from a fresh random UUID string and the web token. Unlike the
     * other two paths, the error branch here logs nothing before onLoginFailed.
     */
    private void sendPayload(String token, boolean oblenexFlow) {
        Observable<JsonObject> call = withEmailAuthCall(service.authenticate(OpenAuthPayload.Companion.build(UUID.randomUUID().toString(), token)));
        call.subscribe(object -> onLoggedIn(oblenexFlow), throwable -> ifViewAttached(LoginView::onLoginFailed));
    }

    /**
     * Blocks the current thread until the task finishes. An interrupt or execution failure is only
     * printed; the outcome is then read from the task itself, giving either a one-item Observable
     * with the result or an error Observable with the task's exception.
     */
    private Observable<String> awaitForTask(Task<String> task) {
        try {
            Tasks.await(task);
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
        if (task.isSuccessful()) {
            return Observable.just(task.getResult());
        } else {
            return Observable.error(task.getException());
        }
    }

    /**
     * Same chain as withMobileAuthCall, with the credentials always stored as an email login.
     */
    private Observable<JsonObject> withEmailAuthCall(Observable<AuthResponse> call) {
        return call
                .doOnNext(r -> sessionStore.setCredentials(r, true))
                .map(__ -> FirebaseMessaging.getInstance().getToken())
                .flatMap(this::awaitForTask)
                .doOnNext(sessionStore::setFcmToken)
                .flatMap(s -> service.registerDevice(new PushRegistrationPayload(new Device(s))))
                .doOnNext(__ -> sessionStore.setFcmTokenSent(true))
                .compose(RxUtils.applySchedulers());
    }

    /**
     * getIdToken(false) lets Firebase return its cached ID token unless it needs refreshing. The
     * result arrives asynchronously in the listener. On failure only onLoginFailed is sent to the
     * view.
     */
    private void authToBackend(final FirebaseUser user) {
        ifViewAttached(view -> view.loading(true));
        user.getIdToken(false).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
            @Override
            public void onComplete(Task<GetTokenResult> task) {
                if (task.isSuccessful()) {
                    MobileAuthPayload payload = MobileAuthPayload.Companion.build(user, task.getResult().getToken());
                    sendPayload(payload);
                } else {
                    ifViewAttached(LoginView::onLoginFailed);
                }
            }
        });
    }

    /**
     * Intercom registration happens inside the attached-view block, before loading is hidden and
     * success is reported.
     */
    private void onLoggedIn(final boolean oblenexFlow) {
        ifViewAttached(v -> {
            registerToIntercom();
            v.loading(false);
            v.onLoginSuccessful(oblenexFlow);
        });
    }

    /**
     * Used when the stored session is still valid: no network call is made and oblenexFlow is
     * reported as false.
     */
    private void onCredentialsChecked() {
        ifViewAttached(v -> {
            v.loading(false);
            v.onLoginSuccessful(false);
        });
    }

    /**
     * The version attribute is added only when packageInfo is present, in the form "Android
     * <versionName> (<versionCode>)". The phone, the name "User <number>" and an identified
     * Intercom login are added only when a phone number is available. updateUser runs in either
     * case, and its callbacks only log.
     */
    private void registerToIntercom() {
        Phone phone = phoneNumberFactory.provide();
        UserAttributes.Builder builder = new UserAttributes.Builder();
        if (packageInfo != null) {
            builder = builder.withCustomAttribute("version", "Android " + packageInfo.versionName + " (" + packageInfo.versionCode + ")");
        }
        if (phone.getPhoneNumber() != null) {
            builder = builder.withPhone(phone.getPhoneNumber())
                    .withName("User " + phone.getPhoneNumber());

            intercom.loginIdentifiedUser(new Registration().withUserId(phone.getPhoneNumber()), new IntercomStatusCallback() {
                @Override
                public void onSuccess() {
                    Timber.d("Intercom login successful");
                }

                @Override
                public void onFailure(IntercomError intercomError) {
                    Timber.d("failed intercom login: %s", intercomError.getErrorMessage());
                }
            });
        }
        intercom.updateUser(builder.build(), new IntercomStatusCallback() {
            @Override
            public void onSuccess() {
                Timber.d("Successful intercom update");
            }

            @Override
            public void onFailure(IntercomError intercomError) {
                Timber.d("Failed intercom update: %s", intercomError.getErrorMessage());
            }
        });
    }
}
