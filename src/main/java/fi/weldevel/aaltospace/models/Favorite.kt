/*
 * Records a saved space as its spaceId and buildingCode pair. It can be built from any
 * BaseFacility and matched against Facility or BaseFacility values by comparing both keys. It is
 * parcelled as those two strings, in the same order on write and read.
 */
package fi.weldevel.aaltospace.models

import android.os.Parcel
import android.os.Parcelable

data class Favorite(
    val spaceId: String,
    val buildingCode: String
) : Parcelable {

    /**
     * Both keys must match, so the same spaceId in a different building is not this favourite.
     */
    fun isFor(facility: Facility): Boolean {
        return spaceId == facility.spaceId && buildingCode == facility.buildingCode
    }

    fun isFor(baseFacility: BaseFacility): Boolean {
        return spaceId == baseFacility.spaceId && buildingCode == baseFacility.buildingCode
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(spaceId)
        parcel.writeString(buildingCode)
    }

    companion object {
        fun build(facility: BaseFacility): Favorite {
            return Favorite(facility.spaceId, facility.buildingCode)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<Favorite> = object : Parcelable.Creator<Favorite> {
            override fun createFromParcel(parcel: Parcel): Favorite {
                return Favorite(
                    spaceId = parcel.readString()!!,
                    buildingCode = parcel.readString()!!
                )
            }

            override fun newArray(size: Int): Array<Favorite?> {
                return arrayOfNulls(size)
            }
        }
    }
}
