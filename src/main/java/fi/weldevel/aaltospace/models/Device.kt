/*
 * Wraps a device push token, serialized by Gson under fcm_id.
 */
package fi.weldevel.aaltospace.models

import com.google.gson.annotations.SerializedName

data class Device(@SerializedName("fcm_id") val fcmToken: String)
