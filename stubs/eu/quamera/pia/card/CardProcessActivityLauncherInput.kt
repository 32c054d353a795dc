// Stand-in for the payment SDK's card process input (the SDK is not in the tree); built like
// PayPalActivityLauncherInput.
package eu.quamera.pia.card

import app.reference.TrackedReference
import eu.quamera.pia.PiaInterfaceConfiguration
import java.io.Serializable

data class CardProcessActivityLauncherInput(
    val merchantDetails: MerchantDetails,
    val amount: Int,
    val currency: String,
    val showProgressIndicator: Boolean,
    private val paymentRegistration: TrackedReference<CardPaymentRegistration>
) : RegistrationResponseCapture(), Serializable {

    override fun hashCode() = merchantDetails.hashCode() * 31 + paymentRegistration.uniqueID

    fun registerPayment(storeCard: Boolean, callbackWithTransaction: TransactionCallback) {
        paymentRegistration.reference?.registerPayment(
            storeCard && !PiaInterfaceConfiguration.getInstance().disableSaveCardOption,
            captureResponse(callbackWithTransaction))
        paymentRegistration.weakenReference()
    }
}
