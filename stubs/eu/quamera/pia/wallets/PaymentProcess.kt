// Stand-in for the payment SDK's payment processes (the SDK is not in the tree).
package eu.quamera.pia.wallets

import android.util.Pair
import eu.quamera.pia.PiaSDK
import eu.quamera.pia.card.CardPaymentRegistration
import eu.quamera.pia.card.CardProcess
import eu.quamera.pia.card.CardScheme
import eu.quamera.pia.card.MerchantDetails

abstract class PaymentProcess {

    enum class Wallet(val scheme: String) { Swish("swish"), Vipps("vipps") }

    interface WalletProcessListener {
        fun onMobileWalletAppSwitchFailure(wallet: Wallet, error: MobileWalletError)
    }

    class WalletPayment(val wallet: Wallet, val listener: WalletProcessListener) : PaymentProcess()

    companion object {
        @JvmStatic
        fun cardPayment(
            merchantIDAndEnvironment: Pair<String, PiaSDK.Environment>,
            supportedSchemes: Set<CardScheme>,
            amount: Pair<Int, String>,
            registration: CardPaymentRegistration
        ) = CardProcess.CardPayment(MerchantDetails(merchantIDAndEnvironment), supportedSchemes, amount, registration)
    }
}
