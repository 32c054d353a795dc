// Stand-in for the payment SDK's Paytrail screen (billing; the SDK is not in the tree): the
// payment is confirmed on the payment terminal's page.
package eu.quamera.pia.ui.webview;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import eu.quamera.pia.PaytrailError;
import eu.quamera.pia.ProcessResult;
import eu.quamera.pia.WebviewError;
import eu.quamera.pia.card.PaytrailActivityLauncherInput;
import eu.quamera.pia.card.TransactionCallback;

public class PaytrailActivity extends TerminalWebViewActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PaytrailActivityLauncherInput input = launcherInput();
        registrationResponseCapture = input;
        input.registerPayment(new TransactionCallback() {
            @Override
            public void successWithTransactionIDAndRedirectURL(String transactionID, Uri redirectURL) {
                openTerminal("paytrail", input.getMerchantDetails(), transactionID, redirectURL);
            }

            @Override
            public void failureWithError(Parcelable error) {
                runOnUiThread(() -> finishWithResult(new ProcessResult.Failure<>(input, new PaytrailError.RegistrationResponse(error))));
            }
        });
    }

    @Override
    public ProcessResult<?> webviewFailure(WebviewError error) {
        return new ProcessResult.Failure<>(registrationResponseCapture, new PaytrailError.Webview(error));
    }
}
