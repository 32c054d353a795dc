// Stand-in for the payment SDK's card process (the SDK is not in the tree).
package eu.quamera.pia.card

import android.util.Pair
import eu.quamera.pia.wallets.PaymentProcess

abstract class CardProcess : PaymentProcess() {
    class CardPayment(
        val merchantDetails: MerchantDetails,
        val supportedSchemes: Set<CardScheme>,
        val amount: Pair<Int, String>,
        val registration: CardPaymentRegistration
    ) : CardProcess()
}
