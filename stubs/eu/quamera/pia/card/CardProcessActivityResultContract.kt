// Stand-in for the payment SDK's card process contract (the SDK is not in the tree); built like
// PayPalActivityResultContract.
package eu.quamera.pia.card

import app.reference.SerializableResultContract
import eu.quamera.pia.CardProcessError
import eu.quamera.pia.ProcessResult
import eu.quamera.pia.ui.webview.ThreeDSecureActivity

class CardProcessActivityResultContract : SerializableResultContract<CardProcessActivityLauncherInput, ProcessResult<out CardProcessError>, ThreeDSecureActivity>(
    ThreeDSecureActivity::class.java,
    { ProcessResult.Cancellation(null as String?, it) }
)
