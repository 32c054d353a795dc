/*
 * Bundles a facility with its reservations so that both can be passed together as one Parcelable.
 */
package fi.weldevel.aaltospace.models

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.parcelableCreator

data class FacilityReservationListArguments(
        val facility: Facility,
        val reservations: List<Reservation>
): Parcelable {
    /**
     * Reads the facility first, then a count and that many reservations, mirroring writeToParcel,
     * so an empty list travels as count 0.
     */
    constructor(parcel: Parcel): this(
            Facility.CREATOR.createFromParcel(parcel),
            MutableList(parcel.readInt()) { parcelableCreator<Reservation>().createFromParcel(parcel) }
    )

    override fun describeContents() = 0
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        facility.writeToParcel(parcel, flags)
        parcel.writeInt(reservations.size)
        reservations.forEach { it.writeToParcel(parcel, flags) }
    }

    companion object CREATOR : Parcelable.Creator<FacilityReservationListArguments> {
        override fun createFromParcel(parcel: Parcel) = FacilityReservationListArguments(parcel)
        override fun newArray(size: Int) = arrayOfNulls<FacilityReservationListArguments>(size)
    }
}
