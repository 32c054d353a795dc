/*
 * Pairs an availability type with a seat count and the moment it applies. Equality treats times
 * that areRoughlySame as equal, so hashCode leaves time out to stay consistent with equals.
 */
package fi.weldevel.aaltospace.models

import fi.weldevel.aaltospace.utils.areRoughlySame

import org.joda.time.DateTime

data class FacilityAvailability(
        val type: AvailabilityType,
        val seats: Int,
        val time: DateTime = DateTime.now()
) {
    companion object {
        fun closed(time: DateTime = DateTime.now()) = FacilityAvailability(AvailabilityType.Closed, 0, time)

        fun closed() = FacilityAvailability(AvailabilityType.Closed, 0)
    }

    override fun equals(other: Any?): Boolean {
        if (other is FacilityAvailability) {
            return type == other.type && seats == other.seats && other.time.areRoughlySame(time)
        }
        return super.equals(other)
    }

    override fun hashCode(): Int = 31 * type.hashCode() + seats
}
