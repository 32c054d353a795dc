/*
 * Wraps the facility results list under the JSON key "facilities".
 */
package fi.weldevel.aaltospace.models

import com.google.gson.annotations.SerializedName

data class FacilityResultsResponse(
    @SerializedName("facilities") val facilities: List<FacilityResult>
)
