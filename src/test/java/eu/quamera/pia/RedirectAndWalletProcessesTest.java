package eu.quamera.pia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.reference.SerializableResultContract;
import app.reference.TrackedReference;
import eu.quamera.pia.card.MerchantDetails;
import eu.quamera.pia.card.PayPalActivityLauncherInput;
import eu.quamera.pia.card.PayPalActivityResultContract;
import eu.quamera.pia.card.PaymentRegistration;
import eu.quamera.pia.card.PaytrailActivityLauncherInput;
import eu.quamera.pia.card.PaytrailActivityResultContract;
import eu.quamera.pia.card.TransactionCallback;
import eu.quamera.pia.ui.webview.PayPalActivity;
import eu.quamera.pia.ui.webview.PaytrailActivity;
import eu.quamera.pia.wallets.AppSwitchActivity;
import eu.quamera.pia.wallets.MobileWalletError;
import eu.quamera.pia.wallets.PaymentProcess;
import eu.quamera.pia.wallets.WalletAppLifecycle;
import eu.quamera.pia.wallets.WalletPaymentRegistration;
import standin.terminal.PaymentTerminalServer;

/** PayPal and Paytrail through their contracts; the wallet app switch. */
@RunWith(RobolectricTestRunner.class)
public class RedirectAndWalletProcessesTest {

    private static PaymentTerminalServer terminal;

    @BeforeClass
    public static void startTerminal() throws Exception {
        System.setProperty("pia.terminal.url", TerminalBrowser.TERMINAL);
        terminal = PaymentTerminalServer.start(PaymentTerminalServer.PORT);
        terminal.setPaid(true);
    }

    @AfterClass
    public static void stopTerminal() {
        terminal.setPaid(false);
        terminal.stop();
    }

    private static final MerchantDetails MERCHANT = new MerchantDetails(Pair.create("YOUR_MERCHANT_ID", PiaSDK.Environment.PROD));

    private static TrackedReference<PaymentRegistration> registered(String transactionId) {
        return new TrackedReference<>(callback -> callback.successWithTransactionIDAndRedirectURL(transactionId, Uri.parse("aaltospace://paymentresult")));
    }

    @Test
    public void payPalAndPaytrailReturnTheirResultsThroughTheirContracts() throws Exception {
        TerminalBrowser.Caller<PayPalActivityLauncherInput> payPal = new TerminalBrowser.Caller<>(PayPalActivityResultContract.Companion.invoke());
        payPal.launcher.launch(new PayPalActivityLauncherInput(MERCHANT, registered("pp-1")));
        PayPalActivity payPalScreen = payPal.startedScreen(PayPalActivity.class);
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(payPalScreen.webView).getLastLoadedUrl().contains("method=paypal"));
        TerminalBrowser.click(payPalScreen.webView, "pay");
        assertEquals(new ProcessResult.Success("pp-1"), payPal.resultOf(payPalScreen));

        TerminalBrowser.Caller<PaytrailActivityLauncherInput> paytrail = new TerminalBrowser.Caller<>(PaytrailActivityResultContract.Companion.invoke());
        paytrail.launcher.launch(new PaytrailActivityLauncherInput(MERCHANT, registered("pt-1")));
        PaytrailActivity paytrailScreen = paytrail.startedScreen(PaytrailActivity.class);
        TerminalBrowser.click(paytrailScreen.webView, "cancel");
        ProcessResult.Cancellation cancellation = (ProcessResult.Cancellation) paytrail.resultOf(paytrailScreen);
        assertEquals("pt-1", cancellation.getTransactionID());
    }

    @Test
    public void failedPayPalRegistrationAndABackedOutScreenReachTheCaller() {
        TerminalBrowser.Caller<PayPalActivityLauncherInput> payPal = new TerminalBrowser.Caller<>(PayPalActivityResultContract.Companion.invoke());
        payPal.launcher.launch(new PayPalActivityLauncherInput(MERCHANT, new TrackedReference<>(callback -> callback.failureWithError(new Bundle()))));
        PayPalActivity screen = payPal.startedScreen(PayPalActivity.class);
        ShadowLooper.idleMainLooper();
        ProcessResult.Failure<?> failure = (ProcessResult.Failure<?>) payPal.resultOf(screen);
        assertTrue(((PayPalError.RegistrationResponse) failure.getProcessError()).getUnderlyingError() instanceof Bundle);

        // The payer leaves the screen with back: no result intent comes back.
        TerminalBrowser.Caller<PaytrailActivityLauncherInput> paytrail = new TerminalBrowser.Caller<>(PaytrailActivityResultContract.Companion.invoke());
        paytrail.launcher.launch(new PaytrailActivityLauncherInput(MERCHANT, registered("pt-2")));
        PaytrailActivity backedOut = paytrail.startedScreen(PaytrailActivity.class);
        backedOut.onBackPressed();
        assertEquals(ProcessResult.Cancellation.class, paytrail.resultOf(backedOut).getClass());
    }

    @Test
    public void launcherInputSurvivesTheParcelItsIntentGoesThrough() {
        Intent launch = PayPalActivityResultContract.Companion.invoke().createIntent(RuntimeEnvironment.getApplication(),
                new PayPalActivityLauncherInput(MERCHANT, registered("pp-2")));
        Parcel parcel = Parcel.obtain();
        launch.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        PayPalActivityLauncherInput input = (PayPalActivityLauncherInput) received.getSerializableExtra(SerializableResultContract.getKey());
        assertEquals(MERCHANT, input.getMerchantDetails());
        List<String> transactions = new ArrayList<>();
        input.registerPayment(new TransactionCallback() {
            @Override
            public void successWithTransactionIDAndRedirectURL(String transactionID, Uri redirectURL) {
                transactions.add(transactionID);
            }

            @Override
            public void failureWithError(Parcelable error) {
            }
        });
        assertEquals(List.of("pp-2"), transactions);
        assertEquals("pp-2", input.getCapturedTransactionID());
    }

    private final List<Object> walletFailures = new ArrayList<>();

    private final PaymentProcess.WalletPayment swish = new PaymentProcess.WalletPayment(PaymentProcess.Wallet.Swish,
            (wallet, error) -> walletFailures.add(wallet + " " + error + " " + error.getDescription() + " " + error.getData()));

    @Test
    public void walletSwitchOpensTheWalletAppWithTheRegisteredUrl() {
        AppSwitchActivity activity = Robolectric.buildActivity(AppSwitchActivity.class).setup().get();
        WalletPaymentRegistration registration = callback -> callback.successWithWalletURL(Uri.parse("swish://paymentrequest?token=t1"));

        new WalletAppLifecycle(new TrackedReference<>(registration), new TrackedReference<>(swish), false).launchFrom(activity);

        Intent wallet = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, wallet.getAction());
        assertEquals(Uri.parse("swish://paymentrequest?token=t1"), wallet.getData());
        assertTrue(walletFailures.isEmpty());
    }

    @Test
    public void failedWalletRegistrationFinishesTheSwitchAndTellsTheListener() {
        AppSwitchActivity activity = Robolectric.buildActivity(AppSwitchActivity.class).setup().get();
        WalletPaymentRegistration registration = callback -> callback.failureWithError("no token");

        new WalletAppLifecycle(new TrackedReference<>(registration), new TrackedReference<>(swish), false).launchFrom(activity);

        assertTrue(activity.isFinishing());
        assertEquals(List.of("Swish " + MobileWalletError.INVALID_WALLET_URL + " Registration failure no token"), walletFailures);
        assertSame(null, shadowOf(activity).getNextStartedActivity());
    }
}
