/*
 * Pairs one identity's reservations with the facilities they occupy, and tells whether a
 * reservation belongs to this identity.
 */
package fi.weldevel.aaltospace.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class IdentityWithReservations(val identity: Identity, val reservations: List<Reservation>, val facilities: List<Facility>) : Parcelable {
    /**
     * Hidden reservations are skipped, and first throws NoSuchElementException when no facility
     * shares a reservation's spaceId.
     */
    fun toVisibleReservationsWithFacility(currentIdentityId: String): List<ReservationWithFacility> =
        reservations.filter { it.visible }.map { reservation ->
            ReservationWithFacility(
                facilities.first { it.spaceId == reservation.facility.spaceId },
                reservation,
                (identity.id == currentIdentityId)
            )
        }

    fun findIdentityFor(reservation: ReservationWithFacility): Identity? =
        reservations.find { it.id == reservation.reservation.id }?.let{ identity }
}
