/*
 * Gson target for JSON whose identities key lists Identity objects.
 */
package fi.weldevel.aaltospace.models

import com.google.gson.annotations.SerializedName

data class IdentitiesResponse(
        @SerializedName("identities") val identities: List<Identity>
)
