// Stand-in for the payment SDK's registered transaction (the SDK is not in the tree).
package eu.quamera.pia.data.model

import java.io.Serializable

data class TransactionInfo(val transactionId: String, val redirectOK: String?, val walletUrl: String? = null) : Serializable
