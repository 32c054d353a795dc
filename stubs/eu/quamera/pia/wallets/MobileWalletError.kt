// Stand-in for the payment SDK's wallet errors (the SDK is not in the tree).
package eu.quamera.pia.wallets

enum class MobileWalletError {
    INVALID_WALLET_URL;

    var description: String? = null
    var data: Any? = null
}
