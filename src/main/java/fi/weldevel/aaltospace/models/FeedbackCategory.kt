/*
 * Holds one feedback category as Gson reads it from JSON and lets it cross Android Parcels, with
 * its FeedbackEntry items nested inside the same parcel. writeToParcel and
 * CREATOR.createFromParcel must handle the fields in exactly the same order and with the same
 * types, because a Parcel carries no field names.
 */
package fi.weldevel.aaltospace.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * content is filled from the JSON key description, not content.
 */
data class FeedbackCategory(@SerializedName("title") val title: String,
                            @SerializedName("description") val content: String,
                            @SerializedName("email") val email: String,
                            @SerializedName("order") val order: Int,
                            @SerializedName("needs_facility_id_reference") val needsFacilityId: Boolean,
                            @SerializedName("needs_device_metadata") val needsDeviceMetadata: Boolean,
                            @SerializedName("needs_identity_metadata") val needsIdentityMetadata: Boolean,
                            @SerializedName("feedback_entries") val entries: List<FeedbackEntry>
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(content)
        parcel.writeString(email)
        parcel.writeInt(order)
        // Each flag goes into the parcel as the int 1 or 0 and is read back with nonzero meaning
        // true.
        parcel.writeInt(if (needsFacilityId) 1 else 0)
        parcel.writeInt(if (needsDeviceMetadata) 1 else 0)
        parcel.writeInt(if (needsIdentityMetadata) 1 else 0)
        // The count comes before the entries so the reader knows how many to pull, and an empty
        // list writes just 0.
        parcel.writeInt(entries.size)
        entries.forEach { it.writeToParcel(parcel, flags) }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<FeedbackCategory> {
            override fun createFromParcel(parcel: Parcel): FeedbackCategory {
                val title = parcel.readString()
                val content = parcel.readString()
                val email = parcel.readString()
                val order = parcel.readInt()
                val needsFacilityId = parcel.readInt() != 0
                val needsDeviceMetadata = parcel.readInt() != 0
                val needsIdentityMetadata = parcel.readInt() != 0
                val feedbackEntriesCount = parcel.readInt()
                // Presized from the count; each loop pass consumes exactly one entry's fields from
                // the parcel, in list order.
                val entries = ArrayList<FeedbackEntry>(feedbackEntriesCount)
                
                for (i in 0 until feedbackEntriesCount) {
                    entries.add(FeedbackEntry.CREATOR.createFromParcel(parcel))
                }

                return FeedbackCategory(title, content, email, order, needsFacilityId, needsDeviceMetadata, needsIdentityMetadata, entries)
            }

            override fun newArray(size: Int): Array<FeedbackCategory?> {
                return arrayOfNulls(size)
            }
        }
    }
}
