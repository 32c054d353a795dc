/*
 * Holds a time window between two Joda DateTimes, parcelled as two serialized values in from-to
 * order and shown as HH:mm times.
 */
package fi.weldevel.aaltospace.models

import android.os.Parcel
import android.os.Parcelable
import org.joda.time.DateTime

data class Range(val from: DateTime, val to: DateTime) : Parcelable {

    companion object {
        fun default(): Range {
            val now = DateTime.now()
            // The default covers today from 00:00 to 23:45, keeping the current seconds and
            // milliseconds.
            val from = now.withHourOfDay(0).withMinuteOfHour(0)
            val to = now.withHourOfDay(23).withMinuteOfHour(45)
            return Range(from, to)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<Range> = Creator()
    }

    class Creator : Parcelable.Creator<Range> {
        /**
         * Reads from and then to, matching the order in writeToParcel.
         */
        override fun createFromParcel(parcel: Parcel) = Range(
            parcel.readSerializable() as DateTime,
            parcel.readSerializable() as DateTime
        )

        override fun newArray(size: Int): Array<Range?> = arrayOfNulls(size)
    }

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeSerializable(from)
        out.writeSerializable(to)
    }

    fun fromAsString(): String = from.toString("HH:mm")
    fun toAsString(): String = to.toString("HH:mm")

    fun contains(dateTime: DateTime): Boolean {
        // Both ends are exclusive, so a time equal to from or to is not contained.
        return from.isBefore(dateTime) && to.isAfter(dateTime)
    }

    override fun toString(): String {
        return "Range: " + fromAsString() + " -- " + toAsString()
    }
}
