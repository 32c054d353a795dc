/*
 * Wraps the Identity found under the JSON key "identity".
 */
package fi.weldevel.aaltospace.models

import com.google.gson.annotations.SerializedName

data class IdentityResponse(
        @SerializedName("identity")
        val identity: Identity
)
