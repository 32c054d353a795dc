/*
 * Declares the parcelable contract shared by facility models: identity, rating, location,
 * capacity, availability at a start time and currently, and a chargeability check for an Identity.
 */
package fi.weldevel.aaltospace.models

import android.os.Parcelable

interface BaseFacility : Parcelable {
    val spaceId: String
    val name: String
    val rating: Float
    val ratingCount: Int
    val pictureUrl: String
    val usageType: FacilityUsageType
    val buildingCode: String
    val freeSeatsAtStartTime: Int?
    val availabilityAtStartTime: FacilityAvailability
    val capacity: Int
    val statusAtStartTime: String?
    val floor: String

    val freeSeats: Int
    val status: String

    val availability: FacilityAvailability


    fun chargeable(userData: Identity): Boolean

}
