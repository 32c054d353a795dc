/*
 * Holds an immutable snapshot of the facility screen. It is built from the loaded facility, its
 * base record, the search query and the user identity. The derived getters fall back to defaults
 * while facility is null: canReserveRoom is false, ventilation and temperature are 0, and both
 * availabilities are null.
 */
package fi.weldevel.aaltospace.room.facility

import fi.weldevel.aaltospace.find_space.SearchQuery
import fi.weldevel.aaltospace.models.BaseFacility
import fi.weldevel.aaltospace.models.Facility
import fi.weldevel.aaltospace.models.FacilityAvailability
import fi.weldevel.aaltospace.models.IdentityWithDetails
import fi.weldevel.aaltospace.models.Reservation

data class State(
  val facility: Facility? = null,
  val baseFacility: BaseFacility,
  val query: SearchQuery?,
  val reservations: List<Reservation> = listOf(),
  val makeRoomForReservationSheet: Boolean = false,
  private val identity: IdentityWithDetails,
  val showAirConControls: Boolean = false,
) {
  val canReserveRoom: Boolean
    get() {
      return facility?.canReserve(identity.identity) ?: false
    }

  val isFacilityFavorite: Boolean
    get() {
      return identity.hasFavorited(baseFacility)
    }

  val ventilation: Int
    get() {
      return facility?.ventilationBoost ?: 0
    }

  val temperature: Int
    get() {
      return facility?.temperature ?: 0
    }

  val availabilityNow: FacilityAvailability?
    get() {
      return facility?.availability
    }

  val availabilityStartTime: FacilityAvailability?
    get() {
      // With a query, the start-time availability is copied with its time replaced by
      // query.startTime, and its other fields are kept. Without a query, it is returned unchanged.
      return if (query != null) {
        facility?.availabilityAtStartTime?.copy(
          time = query.startTime
        )
      } else {
        facility?.availabilityAtStartTime
      }
    }
}
