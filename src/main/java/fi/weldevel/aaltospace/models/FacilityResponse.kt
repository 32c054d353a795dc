/*
 * Gson wrapper mapping the JSON "facility" object to a Facility.
 */
package fi.weldevel.aaltospace.models

import com.google.gson.annotations.SerializedName

data class FacilityResponse(
        @SerializedName("facility")
        val facility: Facility
)
