/*
 * Works out what reservations a user may still make by comparing counts over the reservation list
 * with the limits on the identity, and answers favorite lookups. Each count is recomputed on every
 * read, so results always follow the lists held in this immutable value; favorite changes return a
 * new copy.
 */
package fi.weldevel.aaltospace.models

import android.os.Parcelable
import fi.weldevel.aaltospace.db.RoomReservation
import kotlinx.parcelize.Parcelize

@Parcelize
data class IdentityWithDetails(val identity: Identity, val favorites: List<Favorite>, val reservations: List<RoomReservation>) :
    Parcelable {

    /**
     * Counts every reservation that is not ongoing; with a limit of 2 and one ongoing plus one
     * other reservation this gives 1, so capacity remains.
     */
    private val futureCount: Int get() {
        return reservations.filterNot { it.isOngoing() }.size
    }

    /**
     * Counts full-day reservations whether ongoing or not.
     */
    private val futureFulldayCount: Int get() {
        return reservations.filter { it.isFullday }.size
    }

    private val ongoingCount: Int get() {
        return reservations.filter { it.isOngoing() }.size
    }

    private val ongoingFulldayCount: Int get() {
        return reservations.filter { it.isOngoing() && it.isFullday }.size
    }

    val canMakePreReservations get() = identity.maxFutureReservations > 0
    val hasCapacityForPreReservation get() = futureCount < identity.maxFutureReservations

    val canMakeAdHocReservations get() = identity.maxCurrentReservations > 0
    val hasCapacityForAdHocReservation get() = ongoingCount < identity.maxCurrentReservations

    val canMakeAdHocFulldayReservations get() = identity.maxCurrentFullDayReservations > 0
    val hasCapacityForAdHocFulldayReservation get() = ongoingFulldayCount < identity.maxCurrentFullDayReservations

    val canMakeFutureFulldayReservations get() = identity.maxFutureFullDayReservations > 0
    val hasCapacityForFutureFulldayReservation get() = futureFulldayCount < identity.maxFutureFullDayReservations

    val totalReservations get() = reservations.size

    /**
     * True when either the future or the ongoing count is below its maximum; full-day limits play
     * no part.
     */
    val hasAvailableReservations: Boolean
        get() = hasCapacityForPreReservation || hasCapacityForAdHocReservation

    fun hasFavorited(facility: Facility): Boolean =
        favorites.any { it.isFor(facility) }

    fun hasFavorited(baseFacility: BaseFacility): Boolean =
        favorites.any { it.isFor(baseFacility) }

    /**
     * Adding appends without a duplicate check, while removing drops every favorite matching the
     * facility.
     */
    fun favorite(facility: BaseFacility, didFavorite: Boolean) =
        copy(favorites = favorites.let {
            if (didFavorite) {
                favorites + Favorite.build(facility)
            } else {
                favorites.filterNot { fav -> fav.isFor(facility) }
            }
        })
}
