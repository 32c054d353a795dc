/*
 * Room entity for one stored reservation, built from a Reservation model and passed through a
 * Parcel between components. Parcel fields are written and read in one fixed order, and the
 * nullable id is preceded by a presence flag. Timing checks compare starts and ends with the
 * current clock, rounded by DateTimeHelpers.roundUpToQuarterHour unless isOngoing is called with
 * false.
 */
package fi.weldevel.aaltospace.db

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey
import fi.weldevel.aaltospace.models.Reservation
import fi.weldevel.aaltospace.utils.DateTimeHelpers
import org.joda.time.DateTime

@Entity(tableName = "room_reservations")
data class RoomReservation(
    @PrimaryKey(autoGenerate = true) var id: Long? = 0,
    var reservationId: Int,
    var starts: DateTime = DateTime(0),
    var ends: DateTime = DateTime(0),
    var spaceId: String = "",
    var buildingId: String = "",
    var adHoc: Boolean = false,
    var type: String,
    val isFullday: Boolean,
    val isHalfDay: Boolean,
    val paymentStatus: String
) : Parcelable {

    companion object {
        /**
         * The id is set to null so Room assigns a generated key on insert, and a missing payment
         * status is stored as an empty string.
         */
        fun build(from: Reservation): RoomReservation {
            return RoomReservation(
                id = null,
                reservationId = from.id,
                starts = DateTime(from.starts),
                ends = DateTime(from.ends),
                spaceId = from.facility.spaceId,
                buildingId = from.facility.buildingCode,
                type = from.type,
                adHoc = false,
                isFullday = from.isFullDay,
                isHalfDay = from.isHalfDay,
                paymentStatus = from._paymentStatus ?: ""
            )
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them, so changing one side
         * without the other shifts every later field.
         */
        @JvmField val CREATOR = object : Parcelable.Creator<RoomReservation> {
            override fun createFromParcel(parcel: Parcel) = RoomReservation(
                if (parcel.readInt() == 0) null else parcel.readLong(),
                parcel.readInt(),
                parcel.readSerializable() as DateTime,
                parcel.readSerializable() as DateTime,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt() != 0,
                parcel.readString()!!,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readString()!!
            )

            override fun newArray(size: Int) = arrayOfNulls<RoomReservation>(size)
        }
    }

    /**
     * With roundUp false, the raw clock is used, so the reservation counts as ongoing from its
     * exact start until just before its end.
     */
    fun isOngoing(roundUp: Boolean): Boolean {
        return if (roundUp) {
            isOngoing()
        } else {
            val now = DateTime.now()
            now == starts || (starts.isBefore(now) && ends.isAfter(now))
        }
    }

    /**
     * Only reservations whose payment status parses to None or Completed are shown.
     */
    fun visible(): Boolean {
        return listOf(Reservation.PaymentStatus.None, Reservation.PaymentStatus.Completed).contains(paymentStatus())
    }

    private fun paymentStatus(): Reservation.PaymentStatus {
        return Reservation.PaymentStatus.fromString(paymentStatus)
    }

    fun isOngoing(): Boolean {
        // The comparison uses the rounded time instead of the raw clock, so the result can differ
        // from isOngoing(false) near a start or end.
        val timestamp = DateTimeHelpers.roundUpToQuarterHour(DateTime.now())
        return timestamp == starts || (starts.isBefore(timestamp) && ends.isAfter(timestamp))
    }

    /**
     * True when the reservation has not ended and is not ongoing under the rounded check.
     */
    fun isForthcoming() = !isGone() && !isOngoing()

    /**
     * Gives the milliseconds left until the end from the raw clock, so an end at 10:30 checked at
     * 10:20 gives 600000, and it gives -1 when the reservation is not ongoing.
     */
    fun getRemainingTime(): Long = if (isOngoing()) ends.millis - System.currentTimeMillis() else -1

    fun isGone(): Boolean = ends.isBeforeNow

    override fun describeContents(): Int = 0

    /**
     * Writes 1 followed by the Long when the id is set and 0 alone when it is null, and writes
     * each boolean as 1 or 0.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (id == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            parcel.writeLong(id!!)
        }
        parcel.writeInt(reservationId)
        parcel.writeSerializable(starts)
        parcel.writeSerializable(ends)
        parcel.writeString(spaceId)
        parcel.writeString(buildingId)
        parcel.writeInt(if (adHoc) 1 else 0)
        parcel.writeString(type)
        parcel.writeInt(if (isFullday) 1 else 0)
        parcel.writeInt(if (isHalfDay) 1 else 0)
        parcel.writeString(paymentStatus)
    }

    // Determine whether a reservation spans for at least more than half of the day.
    fun isLongReservation() = isHalfDay || isFullday
}
