/*
 * Finishes a PayPalActivity with the outcome of a card data response, pairing a ProcessResult
 * built from the activity's registration capture with a PiaResult.
 */
package app.pia.flow;

import android.util.Pair;

import eu.quamera.pia.PayPalError;
import eu.quamera.pia.ProcessResult;
import eu.quamera.pia.data.model.PiaResult;
import eu.quamera.pia.network.model.PostCardDataResponse;
import eu.quamera.pia.ui.webview.PayPalActivity;

public class ResultRunnable implements Runnable {
    public final PostCardDataResponse response;
    public final PayPalActivity activity;

    public ResultRunnable(PayPalActivity activity, PostCardDataResponse response) {
        this.activity = activity;
        this.response = response;
    }

    @Override
    public void run() {
        // Only SUCCESS counts as success. Any other status, PAYPAL included, yields a failure that
        // carries the response's terminal request error and its PiaError.
        if (response.getStatus() == PostCardDataResponse.Status.SUCCESS) {
            Pair<ProcessResult.Success, PiaResult> results = Pair.create(
                    new ProcessResult.Success(activity.registrationResponseCapture),
                    new PiaResult(true));

            activity.finishWithResult(results.first , results.second);
        } else {
            // The Pair only groups the two results, which go straight to finishWithResult.
            Pair<ProcessResult.Failure, PiaResult> results = Pair.create(
                    new ProcessResult.Failure(
                            activity.registrationResponseCapture
                            , new PayPalError.TerminalRequest<>(response.getTerminalRequestError())
                    ) ,
                    new PiaResult(false, response.getError()));

            activity.finishWithResult(results.first , results.second);
        }
    }
}
