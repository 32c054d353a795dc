/*
 * FAQ item filled from JSON by Gson and passed between Android components as a Parcelable, with
 * the Parcel constructor reading title, content and order in the same order writeToParcel writes
 * them.
 */
package fi.weldevel.aaltospace.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class FAQEntry(
    @SerializedName("title")
    val title: String,
    @SerializedName("content")
    val content: String,
    @SerializedName("order")
    val order: Int
) : Parcelable {
    /**
     * The non-null assertions throw if a null string was written.
     */
    constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readString()!!, parcel.readInt())

    override fun describeContents() = 0
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(content)
        parcel.writeInt(order)
    }

    companion object CREATOR : Parcelable.Creator<FAQEntry> {
        override fun createFromParcel(parcel: Parcel) = FAQEntry(parcel)
        override fun newArray(size: Int) = arrayOfNulls<FAQEntry>(size)
    }
}
