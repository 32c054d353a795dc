/*
 * Gives the Pia SDK a registration callback that asks the backend, through DataProvider, to
 * register a payment for a reservation and returns the transaction to the SDK.
 */
package fi.weldevel.aaltospace.payments

import android.net.Uri

import eu.quamera.pia.card.CardPaymentRegistration
import eu.quamera.pia.card.TransactionCallback

import fi.weldevel.aaltospace.DataProvider
import fi.weldevel.aaltospace.models.RegisterPaymentRequestPayload

import kotlin.concurrent.thread

class PaymentFlowManager(private val provider: DataProvider) {
    fun cardPaymentRegistration(params: PaymentParams) = object : CardPaymentRegistration {
        override fun registerPayment(
            shouldStoreCard: Boolean,
            callbackWithTransaction: TransactionCallback
        ) {
            // execute() blocks, so the request runs on its own new thread.
            thread(start = true) {
                provider.registerPayment(
                    registerPayload(params)
                ).execute().let {
                    // A null redirectOk falls back to the aaltospace scheme URI; an unsuccessful
                    // or bodiless response reports failure with no error.
                    if (it.isSuccessful && it.body() != null) {
                        callbackWithTransaction.successWithTransactionIDAndRedirectURL(
                            it.body()!!.transactionId,
                            Uri.parse(it.body()!!.redirectOk ?: "aaltospace://paymentresult")
                        )
                    } else callbackWithTransaction.failureWithError(null)
                }
            }
        }
    }

    /**
     * minutes is not sent.
     */
    private fun registerPayload(params: PaymentParams) = RegisterPaymentRequestPayload(
        params.reservation.id.toString(),
        params.amount.toString(),
        params.email
    )
}
