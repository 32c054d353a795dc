package fi.weldevel.aaltospace.models

import com.google.gson.annotations.SerializedName

/**
 * The backend's API token from a sign-in; the email login wraps its middleware token in one too.
 */
data class AuthResponse(@SerializedName("token") val token: String)
