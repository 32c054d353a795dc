// Stand-in for the payment SDK's wallet registration (the SDK is not in the tree): the merchant
// registers the wallet payment and answers with the wallet's URL.
package eu.quamera.pia.wallets

import android.net.Uri

interface WalletPaymentRegistration {
    fun registerPayment(callback: WalletURLCallback)
}

interface WalletURLCallback {
    fun successWithWalletURL(url: Uri)

    fun failureWithError(error: Any?)
}
