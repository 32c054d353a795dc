package fi.weldevel.aaltospace.models

import com.google.gson.annotations.SerializedName

// This class is to match the response format of the API which has the reservations
// nested inside an extra object.
data class ReservationsResponse(
    @SerializedName("reservations")
    val reservations: List<Reservation>
)
