package eu.quamera.pia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Pair;
import android.webkit.WebView;

import java.util.Collections;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.quamera.pia.card.CardPaymentRegistration;
import eu.quamera.pia.card.CardProcessActivityLauncherInput;
import eu.quamera.pia.card.CardProcessActivityResultContract;
import eu.quamera.pia.data.exception.PiaErrorCode;
import eu.quamera.pia.ui.webview.ThreeDSecureActivity;
import eu.quamera.pia.wallets.PaymentProcess;
import standin.terminal.PaymentTerminalServer;

/** The card process, started as the app's payment screen starts it, and the secure web view's redirect rules. */
@RunWith(RobolectricTestRunner.class)
public class CardProcessTest {

    private static PaymentTerminalServer terminal;

    @BeforeClass
    public static void startTerminal() throws Exception {
        System.setProperty("pia.terminal.url", TerminalBrowser.TERMINAL);
        terminal = PaymentTerminalServer.start(PaymentTerminalServer.PORT);
    }

    @AfterClass
    public static void stopTerminal() {
        terminal.stop();
    }

    @After
    public void unpaid() {
        terminal.setPaid(false);
    }

    /** The app's registration: its backend answers with the transaction and the redirect URL. */
    private static final CardPaymentRegistration REGISTRATION = (shouldStoreCard, callback) ->
            callback.successWithTransactionIDAndRedirectURL("tx-42", Uri.parse("aaltospace://paymentresult"));

    private TerminalBrowser.Caller<CardProcessActivityLauncherInput> caller;

    private ThreeDSecureActivity startCardProcess(CardPaymentRegistration registration) {
        caller = new TerminalBrowser.Caller<>(new CardProcessActivityResultContract());
        PiaSDK.startCardProcessActivity(caller.launcher, PaymentProcess.cardPayment(
                Pair.create("YOUR_MERCHANT_ID", PiaSDK.Environment.PROD), Collections.emptySet(),
                Pair.create(1500, "EUR"), registration), true);
        return caller.startedScreen(ThreeDSecureActivity.class);
    }

    @Test
    public void paidCardProcessReturnsSuccessToTheCaller() throws Exception {
        terminal.setPaid(true);
        ThreeDSecureActivity screen = startCardProcess(REGISTRATION);

        assertTrue(shadowOf(screen.webView).getLastLoadedUrl().startsWith(TerminalBrowser.TERMINAL + "terminal/pay?method=card"));
        assertTrue(TerminalBrowser.click(screen.webView, "pay"));

        assertEquals(new ProcessResult.Success("tx-42"), caller.resultOf(screen));
        assertEquals("OK", terminal.responses.get("tx-42"));
    }

    @Test
    public void unpaidTerminalEndsInFailureAndCancelInCancellation() throws Exception {
        ThreeDSecureActivity declined = startCardProcess(REGISTRATION);
        TerminalBrowser.click(declined.webView, "pay");
        ProcessResult.Failure<?> failure = (ProcessResult.Failure<?>) caller.resultOf(declined);
        WebviewError error = ((CardProcessError.ThreeDSWebview) failure.getProcessError()).getWebviewError();
        assertEquals("tx-42", failure.getTransactionID());
        assertEquals(PiaErrorCode.UNKNOWN_TERMINAL_ERROR, error.getError().code);
        assertTrue(error.getUrl().endsWith("responseCode=Declined"));

        ThreeDSecureActivity cancelled = startCardProcess(REGISTRATION);
        TerminalBrowser.click(cancelled.webView, "cancel");
        ProcessResult.Cancellation cancellation = (ProcessResult.Cancellation) caller.resultOf(cancelled);
        assertEquals("tx-42", cancellation.getTransactionID());
    }

    @Test
    public void failedRegistrationEndsInFailureWithoutOpeningTheTerminal() {
        ThreeDSecureActivity screen = startCardProcess((shouldStoreCard, callback) -> callback.failureWithError(null));

        ProcessResult.Failure<?> failure = (ProcessResult.Failure<?>) caller.resultOf(screen);
        assertEquals(new CardProcessError.RegistrationResponse(null), failure.getProcessError());
        assertNull(shadowOf(screen.webView).getLastLoadedUrl());
    }

    @SuppressWarnings("deprecation")
    @Test
    public void redirectRules() {
        String redirect = "aaltospace://paymentresult";

        // Pages elsewhere load in the web view and the flow goes on.
        ThreeDSecureActivity screen = startCardProcess(REGISTRATION);
        WebView webView = screen.webView;
        assertFalse(TerminalBrowser.client(webView).shouldOverrideUrlLoading(webView, "https://bank.example/3ds?step=2"));
        assertFalse(screen.isFinishing());

        // A BankID link opens the BankID app.
        assertTrue(TerminalBrowser.client(webView).shouldOverrideUrlLoading(webView, "bankid:///?autostarttoken=t"));
        assertEquals(Uri.parse("bankid:///?autostarttoken=t"), shadowOf(screen).getNextStartedActivity().getData());
        assertFalse(screen.isFinishing());

        // The redirect without a responseCode cannot be told apart.
        assertTrue(TerminalBrowser.client(webView).shouldOverrideUrlLoading(webView, redirect + "?transactionId=tx-42"));
        ProcessResult.Failure<?> failure = (ProcessResult.Failure<?>) caller.resultOf(screen);
        assertEquals(PiaErrorCode.UNIDENTIFIED_WEBVIEW_REDIRECT_URL,
                ((CardProcessError.ThreeDSWebview) failure.getProcessError()).getWebviewError().getError().code);

        // A page that reports failed authentication ends the flow when the next page finishes.
        screen = startCardProcess(REGISTRATION);
        webView = screen.webView;
        TerminalBrowser.client(webView).onPageFinished(webView, "https://bank.example/3ds?authenticated=false");
        assertFalse(screen.isFinishing());
        TerminalBrowser.client(webView).onPageFinished(webView, "https://bank.example/3ds/done");
        assertEquals(ProcessResult.Cancellation.class, caller.resultOf(screen).getClass());

        // Reaching the terminal's own page (at the address the setting gives) stops the flow.
        screen = startCardProcess(REGISTRATION);
        webView = screen.webView;
        TerminalBrowser.client(webView).onPageStarted(webView, TerminalBrowser.TERMINAL + "terminal/default.aspx", null);
        failure = (ProcessResult.Failure<?>) caller.resultOf(screen);
        assertEquals(TerminalBrowser.TERMINAL + "terminal/default.aspx",
                ((CardProcessError.ThreeDSWebview) failure.getProcessError()).getWebviewError().getUrl());
    }

    @Test
    public void closeButtonClosesAPopupBeforeItEndsTheFlow() {
        ThreeDSecureActivity screen = startCardProcess(REGISTRATION);
        WebView popup = eu.quamera.pia.ui.webview.base.SecureWebViewBasePresenterImpl.createPopupWebView(
                (eu.quamera.pia.ui.webview.base.SecureWebViewBasePresenterImpl) screen.presenter);
        assertEquals(2, screen.webContainer.getChildCount());

        screen.closeButton.performClick();
        assertEquals(1, screen.webContainer.getChildCount());
        assertFalse(screen.isFinishing());

        screen.closeButton.performClick();
        assertEquals(ProcessResult.Cancellation.class, caller.resultOf(screen).getClass());
        assertTrue(popup != screen.webView);
    }
}
