/*
 * Gson request body sending a Firebase token with a device id; build takes that device id from the
 * Firebase user's uid.
 */
package fi.weldevel.aaltospace.models

import com.google.firebase.auth.FirebaseUser
import com.google.gson.annotations.SerializedName

data class MobileAuthPayload(
    @SerializedName("firebase_token") val token: String,
    @SerializedName("device_id") val deviceId: String
) {
    companion object {
        fun build(user: FirebaseUser, token: String): MobileAuthPayload =
            MobileAuthPayload(token, user.uid)
    }
}
