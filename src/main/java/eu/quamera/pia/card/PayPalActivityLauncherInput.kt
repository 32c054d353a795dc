/*
 * Launcher input that carries merchant details and a tracked payment registration to the PayPal
 * screen, and records the registration result.
 */
package eu.quamera.pia.card

import androidx.annotation.Keep
import app.reference.TrackedReference
import java.io.Serializable

@Keep
data class PayPalActivityLauncherInput @Keep constructor (
    val merchantDetails: MerchantDetails,
    private val paymentRegistration:TrackedReference<PaymentRegistration>
) : RegistrationResponseCapture(), Serializable, PayPalPaymentRegistration {

    /**
     * Hashes the tracked reference's uniqueID rather than the registration it holds.
     */
    override fun hashCode() = merchantDetails.hashCode() * 31 + paymentRegistration.uniqueID


    /**
     * Nothing is registered if the reference is already gone, and the reference is weakened in
     * either case.
     */
    override fun registerPayment(callbackWithTransaction: TransactionCallback) {
        paymentRegistration.reference?.registerPayment(captureResponse(callbackWithTransaction))
        paymentRegistration.weakenReference()
    }
}
