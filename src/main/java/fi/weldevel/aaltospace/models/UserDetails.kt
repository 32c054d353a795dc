/*
 * Holds a user's group and an optional phone number.
 */
package fi.weldevel.aaltospace.models

data class UserDetails(
    val group: String,
    val phoneNumber: String?
)
