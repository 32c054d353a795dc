/*
 * Routes payment controller callbacks to a PayPalActivity. A transaction info callback either
 * starts the payment or finishes the activity with a registration failure. A card data response is
 * stored in the shared ResponseRunnable and posted on the handler. The runnable hides the loader,
 * then either loads the redirect in the same activity or posts a ResultRunnable to the UI thread
 * to finish with the outcome. The view, controller, runnable and handler are public fields that
 * must be set before the callbacks that use them arrive, and a null view makes every callback
 * return without effect.
 */
package app.pia.flow;

import app.pia.controller.PaymentController;
import app.pia.controller.PaymentControllerImpl;
import app.pia.flow.webview.SecureWebViewActivity;

import android.os.Handler;

import eu.quamera.pia.PayPalError;
import eu.quamera.pia.ProcessResult;
import eu.quamera.pia.card.PayPalActivityLauncherInput;
import eu.quamera.pia.data.exception.PiaError;
import eu.quamera.pia.data.exception.PiaErrorCode;
import eu.quamera.pia.data.model.PiaResult;
import eu.quamera.pia.data.model.TransactionInfo;
import eu.quamera.pia.network.model.PostCardDataResponse;
import eu.quamera.pia.ui.webview.PayPalActivity;

@Deprecated
public class ProcessFlow implements FlowListener , PaymentController.ControllerListener{

    /**
     * Every use casts this to PayPalActivity, so any other FlowCallback would throw
     * ClassCastException; null turns all handling off.
     */
    public FlowCallback view;
    /**
     * Supplies the captured registration error when transaction info is missing.
     */
    public PayPalActivityLauncherInput launcherInput;

    /**
     * Must be a PaymentControllerImpl, because onTransactionInfo casts it to start the payment.
     */
    public PaymentController controller;
    /**
     * One shared instance: each card response overwrites its response field before posting, so a
     * second response arriving before the first run replaces it.
     */
    public ResponseRunnable resultRunnable;
    /**
     * Decides which thread runs resultRunnable and must be set before onCardDataResponse is
     * called.
     */
    public Handler handler;

    @Deprecated
    public ProcessFlow(FlowCallback view, PayPalActivityLauncherInput launcherInput) {
        this.view = view;
        this.launcherInput = launcherInput;
    }

    @Override
    public void onTransactionInfo(TransactionInfo info) {
        if(view == null){
            return;
        }
        // Non-null info starts the payment with the activity's merchant info, passing null for the
        // two trailing arguments.
        if(info != null) {
            ((PaymentControllerImpl) controller).startPayment(((PayPalActivity) view).merchantInfo, info, null, null);
        }else {
            // Missing info: the error captured by the launcher input is wrapped, and the activity
            // finishes with a failure plus a TRANSACTION_INFO_NULL result.
            PayPalError.RegistrationResponse error =
                    new PayPalError.RegistrationResponse(launcherInput.getCapturedRegistrationError());
            PayPalActivity activity = (PayPalActivity) view;

            activity.finishWithResult(new ProcessResult.Failure<>(activity.registrationResponseCapture, error),
                    new PiaResult(false, new PiaError(PiaErrorCode.TRANSACTION_INFO_NULL)));
        }
    }

    @Override
    public void onCardDataResponse(PostCardDataResponse response) {
        if(view != null) {
            // The response is stored on the runnable first, because run reads it from there.
            resultRunnable.response = response;
            handler.post(resultRunnable);
        }
    }


    /**
     * Runs on the handler's thread and re-checks the view, since it may have been cleared between
     * posting and running.
     */
    public class ResponseRunnable implements Runnable {

        public PostCardDataResponse response;

        @Override
        public void run() {
            if(ProcessFlow.this.view == null){
                return;
            }

            ((PayPalActivity)view).setLoaderVisible(false);

            // PAYPAL status continues in the web view. redirectOkUrl is set before loading, so
            // that PresenterWebViewClient can match the result redirect; with it null, that client
            // would only report navigations.
            if(response.getStatus() == PostCardDataResponse.Status.PAYPAL) {
                String redirectHtml = response.getRedirectHtml();
                String redirectOkUrl = response.getRedirectOkUrl();
                response.getRedirectCancelUrl();
                SecureWebViewActivity webActivity = (PayPalActivity) view;
                webActivity.redirectOkUrl = redirectOkUrl;
                webActivity.loadPage(redirectHtml, true);
            } else {
                // Any other status is a final outcome, handled by ResultRunnable on the UI thread.
                PayPalActivity activity = (PayPalActivity) view;
                activity.runOnUiThread(new ResultRunnable(activity, response));
            }
        }
    }
}
