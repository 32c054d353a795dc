/*
 * Pairs a building with its reservable hours and answers whether a date has a reservable range and
 * whether the current moment falls inside today's range.
 */
package fi.weldevel.aaltospace.models

import org.joda.time.DateTime

data class BuildingAndHours(
    val building: Building,
    val reservableHours: ReservableHours
) {
    fun getReservableHoursForDate(date: DateTime): Range? =
        reservableHours.forDate(date)

    fun reservableRangeForTomorrow(date: DateTime): Boolean =
        getReservableHoursForDate(date) != null

    fun hasReservableRangeForToday(): Boolean {
        val date = DateTime.now()
        val todayHours = getReservableHoursForDate(date)
        // A range with no end time counts as not reservable now.
        if (todayHours == null || todayHours.to == null) return false
        return todayHours.to.isAfterNow && todayHours.from.isBeforeNow
    }
}
