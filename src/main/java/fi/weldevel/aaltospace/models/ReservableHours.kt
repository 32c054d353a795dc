/*
 * Maps day keys to a from–to Range of DateTimes, built by parsing a JSON object whose per-day
 * entries hold time strings. Instances combine with plus, and lookups turn a DateTime back into
 * the day key.
 */
package fi.weldevel.aaltospace.models

import android.os.Parcelable

import com.google.gson.JsonObject

import fi.weldevel.aaltospace.utils.DateTimeHelpers

import kotlinx.parcelize.Parcelize

import org.joda.time.DateTime

/**
 * Represents a collection of reservable time ranges for multiple days.
 *
 * @property times map of day date to the range from-to of that day.
 */
@Parcelize
data class ReservableHours(val times: Map<String, Range>) : Parcelable {
    
    /**
     * Looks up by the yyyy-MM-dd string of the date, so the time of day is ignored; returns null
     * when no key matches exactly.
     */
    fun forDate(date: DateTime): Range? =
            this.times[date.toString("yyyy-MM-dd")]

    /**
     * On a day key present in both maps, the right-hand operand's range wins, because Map.plus
     * lets later entries replace earlier ones.
     */
    operator fun plus(reservableHours: ReservableHours) =
            ReservableHours(times + reservableHours.times)

    companion object {
        fun blank() = ReservableHours(mapOf())

        fun from(hours: JsonObject): ReservableHours {
            val map: MutableMap<String, Range> = HashMap()
            hours.entrySet().forEach { (key, timeObj) ->
                timeObj.asJsonObject.apply {
                    // Days lacking either bound are skipped, so forDate returns null for them;
                    // each time is joined to its day key with a space before parsing, and a
                    // non-object value makes asJsonObject throw.
                    if (has("from") && has("to"))
                        map[key] = Range(
                            DateTimeHelpers.dateTimeFormatter.parseDateTime("$key ${get("from").asString}"),
                            DateTimeHelpers.dateTimeFormatter.parseDateTime("$key ${get("to").asString}")
                        )
                }
            }
            return ReservableHours(map)
        }
    }
}
