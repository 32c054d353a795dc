// Stand-in for the payment SDK's payment screens (billing; the SDK is not in the tree): what the
// card, PayPal and Paytrail screens share. Each registers the payment through the merchant's
// registration, opens the payment terminal's page for it in the secure web view and ends with
// the ProcessResult that the redirect's responseCode gives.
package eu.quamera.pia.ui.webview;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.Serializable;

import app.config.AppConfig;
import app.pia.flow.webview.SecureWebViewActivity;
import app.reference.SerializableResultContract;
import eu.quamera.pia.ProcessResult;
import eu.quamera.pia.WebviewError;
import eu.quamera.pia.card.MerchantDetails;
import eu.quamera.pia.card.RegistrationResponseCapture;
import eu.quamera.pia.data.exception.PiaError;
import eu.quamera.pia.data.exception.PiaErrorCode;
import eu.quamera.pia.utils.FileLogger;

public abstract class TerminalWebViewActivity extends SecureWebViewActivity {

    public RegistrationResponseCapture registrationResponseCapture;

    /** The page of the payment terminal where the payer confirms or cancels the transaction. */
    public static String terminalPage(String method, MerchantDetails merchant, String transactionId, String redirectUrl) {
        AppConfig.testEnvironment = merchant.isTest();
        String base = AppConfig.testEnvironment ? AppConfig.testTerminalUrl() : AppConfig.terminalUrl();
        return Uri.parse(base + "terminal/pay").buildUpon()
                .appendQueryParameter("method", method)
                .appendQueryParameter("merchantId", merchant.getMerchantID())
                .appendQueryParameter("transactionId", transactionId)
                .appendQueryParameter("redirectUrl", redirectUrl)
                .build().toString();
    }

    @SuppressWarnings("unchecked")
    public <T extends Serializable> T launcherInput() {
        return (T) getIntent().getSerializableExtra(SerializableResultContract.getKey());
    }

    /** The failure a web view error ends in, in this process's error type. */
    public abstract ProcessResult<?> webviewFailure(WebviewError error);

    public void finishWithResult(ProcessResult<?> result) {
        FileLogger.log(TAG, "finishWithResult", String.valueOf(result));
        setResult(RESULT_OK, new Intent().putExtra(SerializableResultContract.getKey(), result));
        finish();
    }

    /** Opens the terminal's page once the merchant has registered the transaction. */
    public void openTerminal(String method, MerchantDetails merchant, String transactionId, Uri redirectUrl) {
        runOnUiThread(() -> {
            redirectOkUrl = redirectUrl.toString();
            setLoaderVisible(false);
            loadPage(terminalPage(method, merchant, transactionId, redirectOkUrl), true);
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLoaderVisible(true);
    }

    @Override
    public boolean shouldShowClose() {
        return true;
    }

    @Override
    public void onSchemeRedirect(String url) {
        if (url != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    @Override
    public void onNavigate(String url) {
        FileLogger.log(TAG, "onNavigate", url);
    }

    @Override
    public void onSuccess() {
        finishWithResult(new ProcessResult.Success(registrationResponseCapture));
    }

    @Override
    public void onDone() {
        finishWithResult(new ProcessResult.Cancellation(registrationResponseCapture, "Cancelled by the payer"));
    }

    @Override
    public void onErrorRedirect(String url, PiaError error) {
        finishWithResult(webviewFailure(new WebviewError(url, error)));
    }

    @Override
    public void onUnidentifiedRedirect(String url, PiaError error) {
        finishWithResult(webviewFailure(new WebviewError(url, error)));
    }

    @Override
    public void onTerminalUrl(String url, String terminalUrl) {
        finishWithResult(webviewFailure(new WebviewError(url, new PiaError(PiaErrorCode.UNKNOWN_TERMINAL_ERROR,
                "The payment terminal took over the flow"))));
    }
}
