// Stand-in for the payment SDK's PayPal screen (billing; the SDK is not in the tree): runs the
// library's ProcessFlow, which opens the PayPal page the payment service answers with.
package eu.quamera.pia.ui.webview;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;

import app.pia.controller.PaymentControllerImpl;
import app.pia.flow.FlowCallback;
import app.pia.flow.ProcessFlow;
import eu.quamera.pia.PayPalError;
import eu.quamera.pia.ProcessResult;
import eu.quamera.pia.WebviewError;
import eu.quamera.pia.card.MerchantDetails;
import eu.quamera.pia.card.PayPalActivityLauncherInput;
import eu.quamera.pia.card.TransactionCallback;
import eu.quamera.pia.data.model.PiaResult;
import eu.quamera.pia.data.model.TransactionInfo;
import eu.quamera.pia.utils.FileLogger;

public class PayPalActivity extends TerminalWebViewActivity implements FlowCallback {

    public MerchantDetails merchantInfo;
    public ProcessFlow flow;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PayPalActivityLauncherInput input = launcherInput();
        registrationResponseCapture = input;
        merchantInfo = input.getMerchantDetails();
        flow = new ProcessFlow(this, input);
        flow.controller = new PaymentControllerImpl(flow);
        flow.handler = new Handler(getMainLooper());
        flow.resultRunnable = flow.new ResponseRunnable();
        input.registerPayment(new TransactionCallback() {
            @Override
            public void successWithTransactionIDAndRedirectURL(String transactionID, Uri redirectURL) {
                runOnUiThread(() -> flow.onTransactionInfo(new TransactionInfo(transactionID, redirectURL.toString(), null)));
            }

            @Override
            public void failureWithError(Parcelable error) {
                runOnUiThread(() -> flow.onTransactionInfo(null));
            }
        });
    }

    public void finishWithResult(ProcessResult<?> result, PiaResult piaResult) {
        FileLogger.log(TAG, "finishWithResult", String.valueOf(piaResult));
        finishWithResult(result);
    }

    @Override
    public ProcessResult<?> webviewFailure(WebviewError error) {
        return new ProcessResult.Failure<>(registrationResponseCapture, new PayPalError.Webview(error));
    }

    @Override
    public void onDestroy() {
        flow.view = null;
        super.onDestroy();
    }
}
