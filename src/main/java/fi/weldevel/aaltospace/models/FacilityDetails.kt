/*
 * Identifies a space by id, building code and spaceId, and is filled from JSON by Gson and passed
 * between components as a Parcelable.
 */
package fi.weldevel.aaltospace.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class FacilityDetails(
        @SerializedName("id") val id: String,
        @SerializedName("buildingCode") val buildingCode: String,
        @SerializedName("spaceId") val spaceId: String
) : Parcelable {
    /**
     * Reads the three strings in the order writeToParcel writes them, and a null string throws at
     * the non-null assertion.
     */
    constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readString()!!, parcel.readString()!!)

    override fun describeContents() = 0
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(buildingCode)
        parcel.writeString(spaceId)
    }

    companion object CREATOR : Parcelable.Creator<FacilityDetails> {
        override fun createFromParcel(parcel: Parcel) = FacilityDetails(parcel)
        override fun newArray(size: Int) = arrayOfNulls<FacilityDetails>(size)
    }
}
