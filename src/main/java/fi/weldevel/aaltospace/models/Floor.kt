/*
 * Models a building floor that is built from a JsonObject or a Parcel, sorts by number, and gives
 * a localized caption from string resources.
 */
package fi.weldevel.aaltospace.models

import android.content.Context
import android.os.Parcel
import android.os.Parcelable

import com.google.gson.JsonObject

import fi.weldevel.aaltospace.R

data class Floor(val number: Int, val name: String, val pictureUrl: String) : Parcelable, Comparable<Floor> {

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Floor> {
            override fun createFromParcel(parcel: Parcel) = Floor(parcel.readInt(), parcel.readString(), parcel.readString())
            override fun newArray(size: Int): Array<Floor?> = arrayOfNulls(size)
        }

        /**
         * Reads number, name and picture_url; an absent key yields null, and the as-call then
         * throws.
         */
        fun create(obj: JsonObject) = Floor(obj["number"].asInt, obj["name"].asString, obj["picture_url"].asString)
    }

    /**
     * Parses name as an integer to pick the resource: "2" gives second_floor_name, "7" gives
     * other_floor_name, and a non-numeric name such as "B" falls back to base_floor. name fills
     * the format argument, and additionalContent plus a space is prefixed even when it is empty.
     */
    fun legend(context: Context, additionalContent: String = ""): String {
        return try {
            additionalContent + " " + context.getString(when(Integer.parseInt(name)) {
                0 -> R.string.base_floor
                1 -> R.string.first_floor_name
                2 -> R.string.second_floor_name
                3 -> R.string.third_floor_name
                else -> R.string.other_floor_name
            }, name)
        } catch(e: NumberFormatException) {
            additionalContent + " " + context.getString(R.string.base_floor, name)
        }
    }

    override fun compareTo(other: Floor) = number - other.number
    override fun describeContents() = 0
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(number)
        parcel.writeString(name)
        parcel.writeString(pictureUrl)
    }
}
