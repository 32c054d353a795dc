/*
 * Result contract that launches PaytrailActivity with the Paytrail launcher input, and passes a
 * lambda that builds a cancellation result with a null string from its argument.
 */
package eu.quamera.pia.card

import androidx.activity.result.contract.ActivityResultContract
import androidx.annotation.Keep
import app.reference.SerializableResultContract
import eu.quamera.pia.PaytrailError
import eu.quamera.pia.ProcessResult
import eu.quamera.pia.ui.webview.PaytrailActivity

@Keep
class PaytrailActivityResultContract : SerializableResultContract<PaytrailActivityLauncherInput, ProcessResult<out PaytrailError>, PaytrailActivity>(
    PaytrailActivity::class.java,
    { ProcessResult.Cancellation(null as String?, it) }
) {
    companion object {
        /**
         * Lets callers get the contract typed with ProcessResult<PaytrailError> instead of the
         * out-projected type, through an unchecked cast.
         */
        operator fun invoke(): ActivityResultContract<PaytrailActivityLauncherInput, ProcessResult<PaytrailError>> =
            PaytrailActivityResultContract() as ActivityResultContract<PaytrailActivityLauncherInput, ProcessResult<PaytrailError>>
    }
}
