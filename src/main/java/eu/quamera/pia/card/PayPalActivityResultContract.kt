/*
 * Result contract that launches PayPalActivity with the PayPal launcher input, and passes a lambda
 * that builds a cancellation result with a null string from its argument.
 */
package eu.quamera.pia.card

import androidx.activity.result.contract.ActivityResultContract
import androidx.annotation.Keep
import app.reference.SerializableResultContract
import eu.quamera.pia.PayPalError
import eu.quamera.pia.ProcessResult
import eu.quamera.pia.ui.webview.PayPalActivity

@Keep
class PayPalActivityResultContract : SerializableResultContract<PayPalActivityLauncherInput, ProcessResult<out PayPalError>, PayPalActivity>(
    PayPalActivity::class.java,
    { ProcessResult.Cancellation(null as String?, it) }
) {
    companion object {
        /**
         * Lets callers get the contract typed with ProcessResult<PayPalError> instead of the
         * out-projected type, through an unchecked cast.
         */
        operator fun invoke(): ActivityResultContract<PayPalActivityLauncherInput, ProcessResult<PayPalError>> =
            PayPalActivityResultContract() as ActivityResultContract<PayPalActivityLauncherInput, ProcessResult<PayPalError>>
    }
}
