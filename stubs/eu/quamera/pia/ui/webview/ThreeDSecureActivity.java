// Stand-in for the payment SDK's card process screen (billing; the SDK is not in the tree): the
// card is entered and 3-D Secure confirmed on the payment terminal's page.
package eu.quamera.pia.ui.webview;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import app.pia.flow.ThreeDSecureListener;
import eu.quamera.pia.CardProcessError;
import eu.quamera.pia.PiaSDK;
import eu.quamera.pia.ProcessResult;
import eu.quamera.pia.WebviewError;
import eu.quamera.pia.card.CardProcessActivityLauncherInput;
import eu.quamera.pia.card.TransactionCallback;

public class ThreeDSecureActivity extends TerminalWebViewActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityListener = new ThreeDSecureListener(this);
        CardProcessActivityLauncherInput input = launcherInput();
        registrationResponseCapture = input;
        if (input.getShowProgressIndicator()) {
            PiaSDK.showProgressIndicator(this);
        }
        input.registerPayment(false, new TransactionCallback() {
            @Override
            public void successWithTransactionIDAndRedirectURL(String transactionID, Uri redirectURL) {
                openTerminal("card", input.getMerchantDetails(), transactionID, redirectURL);
            }

            @Override
            public void failureWithError(Parcelable error) {
                runOnUiThread(() -> finishWithResult(new ProcessResult.Failure<>(input, new CardProcessError.RegistrationResponse(error))));
            }
        });
    }

    @Override
    public ProcessResult<?> webviewFailure(WebviewError error) {
        return new ProcessResult.Failure<>(registrationResponseCapture, new CardProcessError.ThreeDSWebview(error));
    }
}
