/*
 * One feedback entry that Gson reads from JSON and that is written to or rebuilt from a Parcel,
 * also inline inside a FeedbackCategory parcel.
 */
package fi.weldevel.aaltospace.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class FeedbackEntry(
        @SerializedName("title") val title: String,
        @SerializedName("description") val content: String,
        @SerializedName("order") val order: Int
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(content)
        parcel.writeInt(order)
    }

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<FeedbackEntry> {
            // Reads title, content and order in the same order writeToParcel writes them; content
            // comes from the JSON key description.
            override fun createFromParcel(parcel: Parcel)= FeedbackEntry(parcel.readString(), parcel.readString(), parcel.readInt())
            override fun newArray(size: Int): Array<FeedbackEntry?> = arrayOfNulls(size)
        }
    }


}
