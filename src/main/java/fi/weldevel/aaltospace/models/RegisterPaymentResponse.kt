/*
 * Gson-parsed reply to payment registration: a transaction id plus redirect targets, of which only
 * redirectOK may be null.
 */
package fi.weldevel.aaltospace.models

import com.google.gson.annotations.SerializedName

data class RegisterPaymentResponse(
    @SerializedName("transactionId") val transactionId: String,
    @SerializedName("redirectOK") val redirectOk: String?,
    @SerializedName("redirectCancel") val redirectCancel: String
)
