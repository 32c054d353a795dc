package fi.weldevel.aaltospace.models

import com.google.gson.annotations.SerializedName

/**
 * Represents a response holding a list of facilities.
 */
data class FacilitiesResponse(
        @SerializedName("facilities") val facilities: List<Facility>
)
