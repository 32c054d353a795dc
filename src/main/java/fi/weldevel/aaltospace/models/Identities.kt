/*
 * Bundles the current identity, with its details, and a list of identities so they can pass
 * through a Parcel together.
 */
package fi.weldevel.aaltospace.models

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.parcelableCreator

data class Identities(
        val current: IdentityWithDetails,
        val list: List<Identity>
) : Parcelable {

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<Identities> {
            override fun createFromParcel(parcel: Parcel) : Identities {
                // current is written first by writeToParcel, so it must be read first; the count
                // then says how many Identity records follow, and zero yields an empty list.
                val current = parcelableCreator<IdentityWithDetails>().createFromParcel(parcel)
                val identitiesCount = parcel.readInt()
                val identities = (0 until identitiesCount).map {
                    Identity.CREATOR.createFromParcel(parcel)
                }
                return Identities(current, identities)
            }

            override fun newArray(size: Int): Array<Identities?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        current.writeToParcel(parcel, flags)
        parcel.writeInt(list.size)
        list.forEach { it.writeToParcel(parcel, flags) }
    }
}
