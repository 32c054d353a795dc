/*
 * Gson request body pairing a token with a device id; build takes the device id first and swaps
 * the order for the constructor.
 */
package fi.weldevel.aaltospace.models

import com.google.gson.annotations.SerializedName

data class OpenAuthPayload(
    @SerializedName("token") val token: String,
    @SerializedName("device_id") val deviceId: String
) {
    companion object {
        fun build(deviceId: String, token: String): OpenAuthPayload =
            OpenAuthPayload(token, deviceId)
    }
}
