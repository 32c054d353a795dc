/*
 * Lets Room store Joda DateTime values as epoch milliseconds and read them back, passing nulls
 * through unchanged.
 */
package fi.weldevel.aaltospace.db

import androidx.room.TypeConverter
import org.joda.time.DateTime

class DateTimeConverter {

    @TypeConverter fun toDateTime(value: Long?) = value?.let { DateTime(it) }

    @TypeConverter fun toLong(value: DateTime?) = value?.millis
}
