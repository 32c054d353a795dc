package app.pia.controller;

import eu.quamera.pia.card.MerchantDetails;
import eu.quamera.pia.data.model.TransactionInfo;
import eu.quamera.pia.network.model.PostCardDataResponse;

public class PaymentControllerImpl implements PaymentController {

    public final ControllerListener listener;

    public PaymentControllerImpl(ControllerListener listener) {
        this.listener = listener;
    }

    /**
     * Posts the card data (none for PayPal) of a registered transaction to the payment service
     * and hands its answer to the listener.
     */
    public void startPayment(MerchantDetails merchant, TransactionInfo info, String cardData, Boolean storeCard) {
        listener.onCardDataResponse(PostCardDataResponse.post(merchant, info, cardData, Boolean.TRUE.equals(storeCard)));
    }
}
