/*
 * Models a reservation that Gson and Parcelize carry between the API, stored rows and screens,
 * ordered by start time. The nullable raw title and payment status are read through derived
 * getters, and the status drives visibility, payability and refunds. Time checks wrap the
 * java.util.Date bounds in Joda DateTime or Interval.
 */
package fi.weldevel.aaltospace.models

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import fi.weldevel.aaltospace.db.RoomReservation
import fi.weldevel.aaltospace.utils.DateTimeHelpers

import java.util.Date

import kotlinx.parcelize.Parcelize

import org.joda.time.DateTime
import org.joda.time.Interval

import timber.log.Timber

@Parcelize
data class Reservation(
    @SerializedName("id") val id: Int,
    @SerializedName("title") val _title: String?,
    @SerializedName("startTime") val starts: Date,
    @SerializedName("endTime") val ends: Date,
    @SerializedName("persons") val persons: Int,
    @SerializedName("fullday") val isFullDay: Boolean,
    @SerializedName("halfday") val isHalfDay: Boolean,
    @SerializedName("paymentStatus") val _paymentStatus: String?,
    @SerializedName("type", alternate = ["reservation_type"]) val type: String,
    @SerializedName("facility") val facility: FacilityDetails
) : Parcelable, Comparable<Reservation> {

    enum class PaymentStatus {
        Unstarted, Registered, Completed, Failed, None;

        companion object {
            /**
             * Matching is case-sensitive, so null, unknown or differently cased strings such as
             * "Completed" all become None.
             */
            fun fromString(status: String?): PaymentStatus {
                return when (status) {
                    "registered" -> Registered
                    "completed" -> Completed
                    "failed" -> Failed
                    "unstarted" -> Unstarted
                    else -> None
                }
            }
        }
    }

    val title
        get() = _title ?: ""

    val paymentStatus: PaymentStatus
        get() = PaymentStatus.fromString(_paymentStatus)

    /**
     * Shown only when no payment flow applies or payment has completed; Unstarted, Registered and
     * Failed reservations are hidden.
     */
    val visible: Boolean
        get() = listOf(PaymentStatus.None, PaymentStatus.Completed).contains(paymentStatus)

    override fun compareTo(other: Reservation): Int =
            starts.time.compareTo(other.starts.time)

    /**
     * The current time, after DateTimeHelpers.roundUpToQuarterHour, counts as ongoing when it
     * equals the start exactly or lies strictly between start and end, so reaching the end instant
     * is not ongoing.
     */
    fun isOngoing(): Boolean {
        val s = DateTime(starts)
        val e = DateTime(ends)
        val n = DateTimeHelpers.roundUpToQuarterHour(DateTime.now())
        return n == s || (n.isAfter(s) && n.isBefore(e))
    }

    /**
     * Joda Interval is half-open: the start instant is contained, the end instant is not.
     */
    fun isWithin(date: DateTime): Boolean =
        Interval(starts.time, ends.time).contains(date)

    fun isPayable(): Boolean =
        paymentStatus != PaymentStatus.None

    /**
     * True only when a payment status other than None exists and the start lies strictly more than
     * 24 hours ahead; a reservation starting in 23 hours is not refundable.
     */
    fun isRefundable(): Boolean {
        val s = DateTime(starts)
        Timber.d("Hello reservation will start at $s")
        Timber.d("Hello reservation will start at ${DateTime.now().plusHours(24).isBefore(s)}")
        return isPayable() && DateTime.now().plusHours(24).isBefore(s)
    }

    /**
     * Uses >=, so persons equal to capacity already books the whole facility.
     */
    fun fullyBooks(facility: Facility): Boolean =
        this.persons >= facility.capacity

    /**
     * Difference of epoch milliseconds; a 10:00–11:30 booking gives 5400000.
     */
    fun durationMs(): Long =
        (ends.time - starts.time)

    fun overlaps(interval: Interval): Boolean =
            Interval(starts.time, ends.time).overlaps(interval)

    companion object {
        // Rebuilds from a stored RoomReservation with a blank title and persons fixed at 1;
        // FacilityDetails gets the space id as both first and third argument.
        fun create(r: RoomReservation, f: Facility): Reservation =
                Reservation(
                        id = r.reservationId,
                        _title = "",
                        starts = r.starts.toDate(),
                        ends = r.ends.toDate(),
                        persons = 1,
                        isFullDay = r.isFullday,
                        isHalfDay = r.isHalfDay,
                        _paymentStatus = r.paymentStatus,
                        type = r.type,
                        facility = FacilityDetails(f.spaceId, f.buildingCode, f.spaceId)
                )
    }
}
