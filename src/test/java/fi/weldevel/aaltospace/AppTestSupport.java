package fi.weldevel.aaltospace;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.auth.PhoneSignInActivity;
import com.google.firebase.FirebaseApp;
import com.squareup.picasso.PicassoProvider;
import com.google.firebase.auth.FirebaseAuth;

import fi.weldevel.aaltospace.identity.IdentitySelectionActivity;
import fi.weldevel.aaltospace.login.LoginActivity;
import fi.weldevel.aaltospace.utils.SessionStore;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.function.Supplier;

import org.joda.time.DateTimeUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.backend.Backend;
import standin.backend.BackendServer;
import standin.door.DoorServer;

/**
 * Shared support of the app's tests: fresh stand-in servers, and a seeded user signed in from the
 * app's start through its own path (login screen → phone sign-in → backend → identity selection →
 * main screen).
 *
 * <pre>
 *   BackendServer backend = AppTestSupport.servers();
 *   MainActivity main = AppTestSupport.signIn("+358401110002", "Staff");
 *   backend.state().pushRegistrations();
 * </pre>
 */
public final class AppTestSupport {

    private AppTestSupport() { }

    /**
     * A fresh backend (nothing the app did before is kept), no Firebase user; the
     * device has an FCM token and a browser.
     */
    public static BackendServer servers() {
        FirebaseAuth.getInstance().signOut();
        givePushToken(PUSH_TOKEN);
        installBrowser();
        // Robolectric creates no content providers of the manifest; Picasso's gives it the context.
        Robolectric.setupContentProvider(PicassoProvider.class, "fi.weldevel.aaltospace.com.squareup.picasso");
        return BackendServer.restart();
    }

    /**
     * Noon today for the app (its Joda clock and System.currentTimeMillis(), which Robolectric's
     * clock answers in the classes it instruments) and the backend stand-in, so that a test
     * searching or reserving "now" finds the buildings open at any time of day. The test
     * application sets the app's Joda clock back after the test, Robolectric its own.
     */
    public static void atNoon(Backend backend) {
        Instant noon = LocalDate.now().atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant();
        DateTimeUtils.setCurrentMillisFixed(noon.toEpochMilli());
        SystemClock.setCurrentTimeMillis(noon.toEpochMilli());
        backend.clock = Clock.fixed(noon, ZoneId.systemDefault());
    }

    /** The door server too, for tests that reach doors; stop it after (other tests bind its port). */
    public static DoorServer doorServer() {
        try {
            return DoorServer.start();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The FCM token the device has (see givePushToken). */
    public static final String PUSH_TOKEN = "fcm-token-of-this-device";

    /**
     * Stands in for Google Play services (not on this machine), which hands FCM its token: puts the
     * token in firebase-messaging's own token store, where FirebaseMessaging.getToken() finds it.
     */
    public static void givePushToken(String token) {
        try {
            Class<?> metadata = Class.forName("com.google.firebase.messaging.Metadata");
            String sender = ReflectionHelpers.callStaticMethod(metadata, "getDefaultSenderId",
                    ClassParameter.from(FirebaseApp.class, FirebaseApp.getInstance()));
            Object meta = ReflectionHelpers.callConstructor(metadata, ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()));
            Object store = ReflectionHelpers.callConstructor(Class.forName("com.google.firebase.messaging.Store"),
                    ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()));
            ReflectionHelpers.callInstanceMethod(store, "saveToken", ClassParameter.from(String.class, ""),
                    ClassParameter.from(String.class, sender), ClassParameter.from(String.class, token),
                    ClassParameter.from(String.class, ReflectionHelpers.callInstanceMethod(meta, "getAppVersionCode")));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The launcher (LoginActivity) created, started and resumed. */
    public static ActivityController<LoginActivity> startApp() {
        return Robolectric.buildActivity(LoginActivity.class).setup();
    }

    /** Marks the onboarding tour as seen, as after a first start (WhatsNewActivityTest shows the tour itself). */
    public static void onboarded() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("has_seen_whats_onboarding", true).commit();
    }

    /**
     * On the login screen: the phone button, OK on the notice, the phone number in FirebaseUI's
     * screen, and back to the login screen (result, restart). Returns the screen it routes to.
     */
    public static Intent phoneSignIn(ActivityController<LoginActivity> login, String phone) {
        login.get().findViewById(R.id.login_button).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult signIn = shadowOf(login.get()).getNextStartedActivityForResult();
        shadowOf(login.get()).getNextStartedActivity();
        login.pause().stop();
        ActivityController<PhoneSignInActivity> ui = Robolectric.buildActivity(PhoneSignInActivity.class, signIn.intent).setup();
        ((EditText) ui.get().findViewById(android.R.id.input)).setText(phone);
        ui.get().findViewById(android.R.id.button1).performClick();
        result(login.get(), signIn.requestCode, ui.get());
        login.restart().resume();
        return await(() -> shadowOf(login.get()).getNextStartedActivity());
    }

    /**
     * Identity selection started with this intent: picks the row showing {@code label} (type or
     * group name), or goes on by itself when the user has one identity. Returns MainActivity's intent.
     */
    public static Intent chooseIdentity(Intent selection, String label) {
        IdentitySelectionActivity activity = Robolectric.buildActivity(IdentitySelectionActivity.class, selection).setup().get();
        RecyclerView list = activity.findViewById(R.id.identity_recycler_view);
        return await(() -> {
            // Started activities are the whole app's: the login screen may start one of its own meanwhile.
            Intent next = started(MainActivity.class);
            if (next != null) return next;
            list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 720, 1280);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (hasText(list.getChildAt(i), label)) list.getChildAt(i).performClick();
            }
            return null;
        });
    }

    /** A seeded user signed in by phone from the app's start, the identity chosen: the main screen. */
    public static MainActivity signIn(String phone, String identityLabel) {
        onboarded();
        Intent selection = phoneSignIn(startApp(), phone);
        MainActivity signedIn = startMain(chooseIdentity(selection, identityLabel));
        // the main screen's first load brings the chosen identity, which the other screens read
        await(SpaceApplication::getIdentity);
        return signedIn;
    }

    private static ActivityController<MainActivity> main;

    /** MainActivity started with this intent (created, started, resumed, its first work done). */
    public static MainActivity startMain(Intent intent) {
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return main.get();
    }

    /** The controller of the MainActivity last started here (to stop, restart, resume it). */
    public static ActivityController<MainActivity> mainController() {
        return main;
    }

    /** A web browser on the device (AppAuth and the app's links need one); the test does its page loads. */
    public static void installBrowser() {
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        PackageInfo info = new PackageInfo();
        info.packageName = browser.getPackageName();
        info.signatures = new Signature[]{new Signature("0123456789abcdef")};
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        pm.addActivityIfNotPresent(browser);
        pm.addIntentFilterForActivity(browser, filter);
    }

    /** The browser's page load: the URL's answer, followed up to the first redirect to a non-web URI. */
    public static Uri browse(Uri url) throws IOException {
        while (url.getScheme().startsWith("http")) {
            HttpURLConnection c = (HttpURLConnection) new URL(url.toString()).openConnection();
            c.setInstanceFollowRedirects(false);
            String location = c.getHeaderField("Location");
            c.getResponseCode();
            c.disconnect();
            if (location == null) return url;
            url = Uri.parse(location);
        }
        return url;
    }

    /** Hands the finished activity's result to the one that started it for a result. */
    public static void result(Activity to, int requestCode, Activity from) {
        ReflectionHelpers.callInstanceMethod(to, "onActivityResult", ClassParameter.from(int.class, requestCode),
                ClassParameter.from(int.class, shadowOf(from).getResultCode()),
                ClassParameter.from(Intent.class, shadowOf(from).getResultIntent()));
    }

    /** The main screen's session store (token, chosen identity, flags). */
    public static SessionStore session(MainActivity main) {
        return main.sessionStore;
    }

    /** Clicks a button of the dialog on screen. */
    public static void clickDialogButton(int which) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", dialog);
        ((AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the screens' requests in flight be answered (until the backend got none for 1 s), as a
     * user looking at a screen does before acting: a reply still coming (e.g. the reservation
     * screen's refresh of the user's reservations) would otherwise land after the action.
     */
    public static void settle() {
        BackendServer.awaitQuiet(AppTestSupport::idle);
    }

    /** Runs the main looper until the value is there (network replies arrive on other threads). */
    public static <T> T await(Supplier<T> value) {
        return await(value, AppTestSupport::idle);
    }

    /** Runs {@code step} on the main thread until the value is there (up to 20 s). */
    public static <T> T await(Supplier<T> value, Runnable step) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            step.run();
            T t = value.get();
            if (t != null && !Boolean.FALSE.equals(t)) return t;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next activity started for this class, skipping other starts (e.g. the permission dialog). */
    public static Intent awaitStarted(Class<? extends Activity> screen) {
        return await(() -> started(screen));
    }

    /** The next start of this class among the activities started so far, skipping other starts; else null. */
    private static Intent started(Class<? extends Activity> screen) {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName())) return next;
        }
        return null;
    }

    /** Whether this view or one inside it shows the text. */
    /** The dialog shown with this text (the main screen shows dialogs of its own meanwhile). */
    public static AlertDialog dialogSaying(String text) {
        return (AlertDialog) await(() -> ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && hasText(d.getWindow().getDecorView(), text)).findFirst().orElse(null));
    }

    public static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The activity's whole screen shows the text. */
    public static boolean shows(Activity activity, String text) {
        return hasText(activity.getWindow().getDecorView(), text);
    }
}
