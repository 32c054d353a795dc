/*
 * Keeps the outcome of a payment registration by wrapping the caller's callback, so the
 * transaction ID or the error stays on the instance after it is forwarded.
 */
package eu.quamera.pia.card

import android.net.Uri
import android.os.Parcelable
import eu.quamera.pia.assertDebug
import java.io.Serializable

sealed class RegistrationResponseCapture: Serializable {
    /**
     * Both fields stay null until a wrapped callback fires, and only one of them is meant to be
     * set.
     */
    var capturedRegistrationError : Parcelable? = null; private set
    var capturedTransactionID : String? = null; private set
    // Wraps a callback so that the registration result is recorded before it is forwarded
    var captureResponse: (TransactionCallback) -> TransactionCallback = @JvmSerializableLambda { callback -> object : TransactionCallback {
        override fun failureWithError(error: Parcelable?) {
            // The check runs before storing, so a second call of either kind is flagged.
            assertDebug(this, capturedTransactionID == null && capturedRegistrationError == null, "Callback must be called only once")
            capturedRegistrationError = error
            callback.failureWithError(error)
        }

        override fun successWithTransactionIDAndRedirectURL(
                transactionID: String,
                redirectURL: Uri
        ) {
            assertDebug(this, capturedTransactionID == null && capturedRegistrationError == null, "Callback must be called only once")
            // The ID is stored before forwarding, so the callback can already read it.
            capturedTransactionID = transactionID
            callback.successWithTransactionIDAndRedirectURL(transactionID, redirectURL)

        }

    }
    }
}
