// Stand-in for the payment service's answer to posting a payment (billing; the SDK is not in
// the tree). A redirect payment (no card data) is sent to the payment terminal's page, where the
// payer confirms or cancels; card data sent directly is not charged (unpaid).
package eu.quamera.pia.network.model;

import android.os.Parcelable;

import eu.quamera.pia.TerminalRequestError;
import eu.quamera.pia.card.MerchantDetails;
import eu.quamera.pia.data.exception.PiaError;
import eu.quamera.pia.data.exception.PiaErrorCode;
import eu.quamera.pia.data.model.TransactionInfo;
import eu.quamera.pia.ui.webview.TerminalWebViewActivity;

public class PostCardDataResponse {

    public enum Status { SUCCESS, PAYPAL, FAILURE }

    private final Status status;
    private final String redirectHtml;
    private final String redirectOkUrl;
    private final TerminalRequestError terminalRequestError;
    private final PiaError error;

    public PostCardDataResponse(Status status, String redirectHtml, String redirectOkUrl,
                                TerminalRequestError terminalRequestError, PiaError error) {
        this.status = status;
        this.redirectHtml = redirectHtml;
        this.redirectOkUrl = redirectOkUrl;
        this.terminalRequestError = terminalRequestError;
        this.error = error;
    }

    public static PostCardDataResponse post(MerchantDetails merchant, TransactionInfo info, String cardData, boolean storeCard) {
        if (cardData == null) {
            String page = TerminalWebViewActivity.terminalPage("paypal", merchant, info.getTransactionId(), info.getRedirectOK());
            return new PostCardDataResponse(Status.PAYPAL, page, info.getRedirectOK(), null, null);
        }
        String answer = "Transaction " + info.getTransactionId() + " not paid";
        return new PostCardDataResponse(Status.FAILURE, null, null, new TerminalRequestError.ResponseContainsError(answer),
                new PiaError(PiaErrorCode.UNKNOWN_TERMINAL_ERROR, answer));
    }

    public Status getStatus() {
        return status;
    }

    public String getRedirectHtml() {
        return redirectHtml;
    }

    public String getRedirectOkUrl() {
        return redirectOkUrl;
    }

    public String getRedirectCancelUrl() {
        return redirectOkUrl;
    }

    @SuppressWarnings("unchecked")
    public <T extends TerminalRequestError & Parcelable> T getTerminalRequestError() {
        return (T) terminalRequestError;
    }

    public PiaError getError() {
        return error;
    }
}
