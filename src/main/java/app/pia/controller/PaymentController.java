package app.pia.controller;

import eu.quamera.pia.data.model.TransactionInfo;
import eu.quamera.pia.network.model.PostCardDataResponse;

/**
 * Runs a payment against the payment service and reports its steps to a listener.
 */
public interface PaymentController {

    interface ControllerListener {
        void onTransactionInfo(TransactionInfo info);

        void onCardDataResponse(PostCardDataResponse response);

        default void onCancel() {
        }
    }
}
