/*
 * Registers a wallet payment and then either opens the wallet app or reports the failure.
 * launchFrom hands a WalletURLCallback to the tracked WalletPaymentRegistration. On success the
 * wallet app is launched with the returned URL. On failure the activity is finished and the
 * process listener is told. Both outcomes switch to the activity's UI thread and weaken the wallet
 * process reference only after their last read of it.
 */
package eu.quamera.pia.wallets

import android.net.Uri
import app.reference.TrackedReference
import eu.quamera.pia.PiaSDK
import eu.quamera.pia.assertDebug
import java.io.Serializable

/**
 * Asks the payment registration for a wallet URL, then launches the wallet application with it,
 * or reports the registration failure to the wallet process listener.
 */
class WalletAppLifecycle(
    private val trackedPaymentRegistration : TrackedReference<WalletPaymentRegistration>,
    private val trackedWalletProcess: TrackedReference<PaymentProcess.WalletPayment>,
    private val shouldShowProgressIndicator: Boolean
) : Serializable {

    /**
     * Because of the !!, this throws if the tracked process reference is null when a callback
     * reads it.
     */
    private val walletProcess get() = trackedWalletProcess.reference!!

    private fun <T : AppSwitchActivity> dismissWithRegistrationError(error : MobileWalletError, appSwitchActivity : T) {
        appSwitchActivity.runOnUiThread {
            appSwitchActivity.finish()
            walletProcess.listener.onMobileWalletAppSwitchFailure(walletProcess.wallet,error)
            // The progress indicator is dismissed only when this lifecycle was built to show one.
            if(shouldShowProgressIndicator) {
                PiaSDK.dismissProgressIndicator()
            }
            trackedWalletProcess.weakenReference()
        }
    }

    private fun <T : AppSwitchActivity> launchWithWalletURL(url : Uri, appSwitchActivity : T) {
        appSwitchActivity.runOnUiThread {
            // The wallet's own scheme travels with the URL so the launched intent can target that
            // wallet.
            appSwitchActivity.launchApp(WalletIntentData(walletProcess.wallet.scheme, url))
            trackedWalletProcess.weakenReference()
        }
    }

    fun <T : AppSwitchActivity> launchFrom(appSwitchActivity: T) {
        val registration = trackedPaymentRegistration.reference
        assertDebug(this, registration != null,
            "Instance of WalletPaymentRegistration must not be null")
        // With a null registration nothing is registered, so neither callback ever runs.
        registration?.apply {
            registerPayment(object : WalletURLCallback {
                override fun successWithWalletURL(url: Uri) = launchWithWalletURL(url, appSwitchActivity)
                override fun failureWithError(error: Any?) = dismissWithRegistrationError(
                    MobileWalletError.INVALID_WALLET_URL.apply {
                        description = "Registration failure"
                        data = error
                    }, appSwitchActivity
                )
            })
        }
        // This runs as soon as registerPayment returns, whether or not a callback has fired yet.
        trackedPaymentRegistration.weakenReference()
    }
}
