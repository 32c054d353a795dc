/*
 * Holds an account's identity and reservation limits. Gson fills it from JSON through the
 * SerializedName keys, and one key also accepts an alternate spelling. Android components pass it
 * between each other as a Parcelable. Derived properties sort the account into an IdentityType and
 * turn the numeric limits into lists of half-hour durations and person counts. writeToParcel and
 * CREATOR.createFromParcel must keep the same field order and types, so a new field has to be
 * added to both in step. blank() supplies an empty placeholder at service level L1.
 */
package fi.weldevel.aaltospace.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.math.BigDecimal
import java.util.Date

data class Identity(
        @SerializedName("id")
        val id: String,
        @SerializedName("email")
        val email: String?,
        @SerializedName("fullname")
        val fullName: String?,
        @SerializedName("campusGroup")
        val group: String,
        @SerializedName("organization")
        val organizationName: String?,
        @SerializedName("serviceLevel")
        val serviceLevel: String,
        @SerializedName("phonenumber")
        val phoneNumber: String,
        @SerializedName("weekdaysToFuture")
        val weekDaysToFuture: Int,
        @SerializedName("reservationLengthMax")
        val maxReservationLength: Int,
        @SerializedName("maxPersonsForReservation")
        val maxPersonsForReservation: Int,
        @SerializedName("validUntil")
        val validUntil: Date? = null,
        @SerializedName("lastAllowedEndTime")
        val lastAllowedTime: Date,
        @SerializedName("maxCurrentReservations")
        val maxCurrentReservations: Int,
        @SerializedName("maxFutureReservations")
        val maxFutureReservations: Int,
        @SerializedName(value = "maxCurrentFulldayReservations", alternate = ["maxCurrentFulldayReserations"])
        val maxCurrentFullDayReservations: Int,
        @SerializedName("maxFutureFulldayReservations")
        val maxFutureFullDayReservations: Int,
        @SerializedName("pricingMultiplier")
        val pricingMultiplier: BigDecimal
): Parcelable {
    /**
     * Group checks win over service level, so a group containing "CAMPUS_COMPANY" at level L1
     * yields Company, not Student. The order of the group checks also matters: "CAMPUS_" matches
     * every campus group, so moving that branch up would turn companies and coworking groups into
     * Other.
     */
    val type: IdentityType
        get() = when {
            group.contains("CAMPUS_COMPANY") -> IdentityType.Company(group)
            group.contains("CAMPUS_COWORKING") -> IdentityType.Coworking(group)
            group.contains("CAMPUS_") -> IdentityType.Other(group)
            serviceLevel == "L0" -> IdentityType.Visitor
            serviceLevel == "L1" -> IdentityType.Student
            // L2 yields Company named by the group string, even when the group has no CAMPUS_
            // prefix.
            serviceLevel == "L2" -> IdentityType.Company(group)
            serviceLevel == "L3" -> IdentityType.Staff
            else -> IdentityType.Unknown
        }

    /**
     * This check ignores case, while the checks in type do not, so "campus_coworking" grants
     * Oblenex access but is not typed Coworking.
     */
    private val isCoworking: Boolean
        get() = group.contains("COWORKING", ignoreCase = true)

    val hasAccessToOblenex: Boolean
        get() = isCoworking

    val isStaff: Boolean
        get() = serviceLevel == "L3"

    private val isStudent: Boolean
        get() = serviceLevel == "L1"

    /**
     * Staff (L3) and students (L1) default to 1 person, and every other level, including
     * unrecognised ones, defaults to 4.
     */
    val defaultCapacity: Int
        get() = when {
            isStaff || isStudent -> 1
            else -> 4
        }

    val halfHourReservationTimes: List<Int>
        get() {
            val timesList = mutableListOf<Int>()
            // A maxReservationLength of 120 gives [30, 60, 90, 120] and 100 gives [30, 60, 90].
            // Any value below 30 gives an empty list.
            for (time in 30..this.maxReservationLength step 30) {
                timesList.add(time)
            }
            return timesList
        }

    /**
     * A maxPersonsForReservation of 3 gives [1, 2, 3], and 0 or less gives an empty list.
     */
    val personValues: List<Int>
        get() = (1..this.maxPersonsForReservation).toList()

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order is the contract that createFromParcel reads back. Nullable strings go
     * through writeString, which accepts null. Dates and the BigDecimal go through Java
     * serialization, and validUntil may be null there.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(id)
        writeString(email)
        writeString(fullName)
        writeString(group)
        writeString(organizationName)
        writeString(serviceLevel)
        writeString(phoneNumber)
        writeInt(weekDaysToFuture)
        writeInt(maxReservationLength)
        writeInt(maxPersonsForReservation)
        writeSerializable(validUntil)
        writeSerializable(lastAllowedTime)
        writeInt(maxCurrentReservations)
        writeInt(maxFutureReservations)
        writeInt(maxCurrentFullDayReservations)
        writeInt(maxFutureFullDayReservations)
        writeSerializable(pricingMultiplier)
    }

    companion object {
        /**
         * The positional arguments follow the constructor order. Both dates are the current time.
         * With an empty group and level L1, type resolves to Student, and both option lists are
         * empty.
         */
        fun blank() = Identity("", "", "", "", "", "L1", "", 0, 0, 0, Date(), Date(), 0, 0, 0, 0, BigDecimal.ONE)
        @JvmField
        val CREATOR: Parcelable.Creator<Identity> = object : Parcelable.Creator<Identity> {
            override fun createFromParcel(source: Parcel): Identity = with(source) {
                // Reads mirror writeToParcel exactly, so reordering either side shifts every later
                // field. The !! calls throw if a non-null string comes back null.
                Identity(
                        readString()!!,
                        readString(),
                        readString(),
                        readString()!!,
                        readString(),
                        readString()!!,
                        readString()!!,
                        readInt(),
                        readInt(),
                        readInt(),
                        readSerializable() as Date?,
                        readSerializable() as Date,
                        readInt(),
                        readInt(),
                        readInt(),
                        readInt(),
                        readSerializable() as BigDecimal
                )
            }

            override fun newArray(size: Int): Array<Identity?> = arrayOfNulls(size)
        }
    }
}
