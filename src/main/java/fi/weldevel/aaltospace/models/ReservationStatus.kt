/*
 * Holds a reservation status that Gson reads from JSON and that is passed between Android
 * components as a Parcelable, with getters that prefer the immediate fields over the scheduled
 * ones.
 */
package fi.weldevel.aaltospace.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class ReservationStatus(
    @SerializedName("now")
    val now: String?,
    @SerializedName("on_time")
    val onTime: String?,
    @SerializedName("status")
    val status: String?,
    @SerializedName("status_start_time")
    val statusStartTime: String?
) : Parcelable {

    /**
     * Falls back to status when now is null, and throws a NullPointerException if both are null,
     * as in the object from blank().
     */
    val smartStatus: String
        get() = now ?: status!!

    val smartTime: String?
        get() = onTime ?: statusStartTime

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order must match the four readString calls in createFromParcel.
     */
    override fun writeToParcel(output: Parcel, flags: Int) {
        output.writeString(now)
        output.writeString(onTime)
        output.writeString(status)
        output.writeString(statusStartTime)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ReservationStatus> = object : Parcelable.Creator<ReservationStatus> {
            override fun createFromParcel(input: Parcel) = ReservationStatus(
                input.readString(),
                input.readString(),
                input.readString(),
                input.readString()
            )

            override fun newArray(size: Int) = arrayOfNulls<ReservationStatus>(size)
        }

        fun blank(): ReservationStatus {
            return ReservationStatus(null, null, null, null)
        }
    }
}
