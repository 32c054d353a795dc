/*
 * Pairs a facility with one of its reservations plus an active-identity flag, orders pairs by
 * reservation start time, and parcels them by nesting each part's own parcel data.
 */
package fi.weldevel.aaltospace.models

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.parcelableCreator

data class ReservationWithFacility(
    val facility: Facility,
    val reservation: Reservation,
    val isForActiveIdentity: Boolean
) : Parcelable, Comparable<ReservationWithFacility> {

    /**
     * Sorting a list of these puts the earliest start first, and equal start times compare as 0
     * even when the facilities differ.
     */
    override fun compareTo(other: ReservationWithFacility): Int {
        return reservation.starts.time.compareTo(other.reservation.starts.time)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes the facility, then the reservation, then the flag as 1 or 0, and createFromParcel
     * reads them back in that order.
     */
    override fun writeToParcel(output: Parcel, flags: Int) {
        facility.writeToParcel(output, flags)
        reservation.writeToParcel(output, flags)
        output.writeInt(if (isForActiveIdentity) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ReservationWithFacility> {
            override fun createFromParcel(input: Parcel) = ReservationWithFacility(
                Facility.CREATOR.createFromParcel(input),
                parcelableCreator<Reservation>().createFromParcel(input),
                input.readInt() != 0
            )
            override fun newArray(size: Int) = arrayOfNulls<ReservationWithFacility>(size)
        }
    }
}
