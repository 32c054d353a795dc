// Stand-in for the payment SDK's entry point (billing; the SDK itself is not in the tree):
// starts the card process screen with the caller's launcher. What is paid is decided by the
// payment terminal the screen opens (standin.terminal.PaymentTerminalServer), which answers unpaid.
package eu.quamera.pia;

import androidx.activity.result.ActivityResultLauncher;

import java.lang.ref.WeakReference;

import app.config.PiaMode;
import app.pia.flow.webview.SecureWebViewActivity;
import app.reference.TrackedReference;
import eu.quamera.pia.card.CardProcess;
import eu.quamera.pia.card.CardProcessActivityLauncherInput;

public final class PiaSDK {

    public enum Environment { TEST, PROD }

    private static final PiaSDK instance = new PiaSDK();

    /** The screen showing the progress indicator, if any. */
    static WeakReference<SecureWebViewActivity> progressIndicator = new WeakReference<>(null);

    private PiaMode piaMode;

    public static PiaSDK getInstance() {
        return instance;
    }

    public PiaMode getPiaMode() {
        return piaMode;
    }

    public static void startCardProcessActivity(ActivityResultLauncher<CardProcessActivityLauncherInput> launcher,
                                                CardProcess process, boolean showProgressIndicator) {
        CardProcess.CardPayment payment = (CardProcess.CardPayment) process;
        launcher.launch(new CardProcessActivityLauncherInput(payment.getMerchantDetails(), payment.getAmount().first,
                payment.getAmount().second, showProgressIndicator, new TrackedReference<>(payment.getRegistration())));
    }

    public static void showProgressIndicator(SecureWebViewActivity activity) {
        progressIndicator = new WeakReference<>(activity);
        activity.setLoaderVisible(true);
    }

    public static void dismissProgressIndicator() {
        SecureWebViewActivity activity = progressIndicator.get();
        if (activity != null && activity.webView != null) {
            activity.setLoaderVisible(false);
        }
        progressIndicator.clear();
    }
}
