// Stand-in for the payment SDK's registration callback (the SDK is not in the tree).
package eu.quamera.pia.card

import android.net.Uri
import android.os.Parcelable

interface TransactionCallback {
    fun successWithTransactionIDAndRedirectURL(transactionID: String, redirectURL: Uri)

    fun failureWithError(error: Parcelable?)
}
