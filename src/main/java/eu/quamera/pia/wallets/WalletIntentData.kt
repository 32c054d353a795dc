/*
 * Parcelable pair of a wallet's URL scheme and the URL it should open.
 */
package eu.quamera.pia.wallets

import android.net.Uri
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class WalletIntentData(
    val scheme : String,
    val walletURL : Uri
) : Parcelable
