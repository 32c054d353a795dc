/*
 * Gson body for registering a payment, sending reservation id, amount as a string and customer
 * email.
 */
package fi.weldevel.aaltospace.models

import com.google.gson.annotations.SerializedName

data class RegisterPaymentRequestPayload(
    @SerializedName("reservation_id") val reservationId: String,
    @SerializedName("amount") val amount: String,
    @SerializedName("customer_email") val email: String
)
