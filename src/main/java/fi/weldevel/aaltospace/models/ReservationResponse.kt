/*
 * Wraps the single Reservation that Gson reads from a reply's reservation key.
 */
package fi.weldevel.aaltospace.models

import com.google.gson.annotations.SerializedName

data class ReservationResponse(
    @SerializedName("reservation") val reservation: Reservation
)
