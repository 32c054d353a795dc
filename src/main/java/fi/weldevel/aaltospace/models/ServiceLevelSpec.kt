/*
 * Describes what a service level permits, as read by Gson from JSON, and parcels it as a string
 * followed by five 0/1 integers. getReservable combines the two reservation modes, and the
 * companion builds preset specs in which every flag is true and only the name differs.
 */
package fi.weldevel.aaltospace.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class ServiceLevelSpec(
    @SerializedName("level_name")
    val levelName: String,

    @SerializedName("visible")
    val visible: Boolean,

    @SerializedName("reservable_adhoc")
    val reservableAdHoc: Boolean,

    @SerializedName("reservable_in_advance")
    val preReservable: Boolean,

    @SerializedName("reservable_whole")
    val reservableWhole: Boolean,

    @SerializedName("chargeable")
    val chargeable: Boolean
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Booleans are written as 1 or 0 in constructor order, and on reading any nonzero value
     * becomes true.
     */
    override fun writeToParcel(output: Parcel, flags: Int) {
        output.writeString(levelName)
        output.writeInt(if (visible) 1 else 0)
        output.writeInt(if (reservableAdHoc) 1 else 0)
        output.writeInt(if (preReservable) 1 else 0)
        output.writeInt(if (reservableWhole) 1 else 0)
        output.writeInt(if (chargeable) 1 else 0)
    }

    /**
     * True when ad hoc or advance reservation is allowed, while reservableWhole does not count.
     */
    fun getReservable(): Boolean {
        return reservableAdHoc || preReservable
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ServiceLevelSpec> = object : Parcelable.Creator<ServiceLevelSpec> {
            // The !! on the name throws if the parcel holds a null string.
            override fun createFromParcel(input: Parcel) = ServiceLevelSpec(
                input.readString()!!,
                input.readInt() != 0,
                input.readInt() != 0,
                input.readInt() != 0,
                input.readInt() != 0,
                input.readInt() != 0
            )

            override fun newArray(size: Int) = arrayOfNulls<ServiceLevelSpec>(size)
        }

        fun L0(): ServiceLevelSpec {
            return ServiceLevelSpec("L0", true, true, true, true, true)
        }
        /**
         * Each preset copies L0 and changes only levelName, so L1 to L3 keep all five flags true.
         */
        fun L1(): ServiceLevelSpec {
            return L0().copy(levelName = "L1")
        }
        fun L2(): ServiceLevelSpec {
            return L0().copy(levelName = "L2")
        }
        fun L3(): ServiceLevelSpec {
            return L0().copy(levelName = "L3")
        }
        fun allVariants(): List<ServiceLevelSpec> {
            return listOf(L0(), L1(), L2(), L3())
        }
    }
}
