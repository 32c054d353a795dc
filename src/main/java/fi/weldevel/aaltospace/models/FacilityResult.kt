/*
 * Models one space search result as read by Gson from the server's JSON, and derives from it the
 * status, availability, picture and usage type that BaseFacility and SearchResult ask for. The
 * current and start-time availability come from reservationStatus and the free seat counts, with
 * the current count filling in when no start-time count was sent. The object can also be passed
 * between Android components as a Parcelable. writeToParcel and CREATOR.createFromParcel must
 * handle the same fields in the same order, or every later field is read from the wrong bytes.
 */
package fi.weldevel.aaltospace.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.util.Locale

/**
 * The JSON key "spaceType" fills name, while the separate key "type" fills typeName, which drives
 * usageType.
 */
data class FacilityResult(
    @SerializedName("spaceId") override val spaceId: String,
    @SerializedName("spaceType") override val name: String,
    @SerializedName("buildingCode") override val buildingCode: String,
    @SerializedName("capacity") override val capacity: Int,
    @SerializedName("free_seats") override val freeSeats: Int,
    @SerializedName("rating") override val rating: Float = 0f,
    @SerializedName("floor") override val floor: String,
    @SerializedName("rating_count") override val ratingCount: Int,
    @SerializedName("free_seats_start_time") override val freeSeatsAtStartTime: Int?,
    @SerializedName("type") val typeName: String,
    @SerializedName("picture_urls") val pictureUrls: List<String>,
    @SerializedName("reservation_status") val reservationStatus: ReservationStatus,
    @SerializedName("chargeable") val chargeable: Boolean,
    @SerializedName("pricing") val pricing: List<PricingInfo>
) : Parcelable, BaseFacility, SearchResult {

    override val status: String
        get() = reservationStatus.smartStatus

    override val statusAtStartTime: String?
        get() = reservationStatus.smartTime

    /**
     * Gives an empty string when the server sent no picture URLs, so callers get a non-null value.
     */
    override val pictureUrl: String
        get() = pictureUrls.firstOrNull() ?: ""

    /**
     * Lowercases first because findWithString matches only lowercase keys, so "Silent" becomes
     * SILENT and any unknown type becomes UNSPECIFIED.
     */
    override val usageType: FacilityUsageType
        get() = FacilityUsageType.findWithString(typeName.lowercase(Locale.getDefault()))

    /**
     * Ignores identity and returns the flag from the server.
     */
    override fun chargeable(identity: Identity) = chargeable

    override val availability: FacilityAvailability get() {
        return FacilityAvailability(AvailabilityType.fromString(status), freeSeats)
    }

    /**
     * Falls back to the current free seats when no start-time count exists, so null with freeSeats
     * 3 gives 3.
     */
    override val availabilityAtStartTime: FacilityAvailability get() {
        return FacilityAvailability(
            AvailabilityType.fromString(statusAtStartTime),
            freeSeatsAtStartTime ?: freeSeats
        )
    }

    override fun getType(): Int
        = 1

    override fun describeContents() = 0

    /**
     * Each write here has a matching read in createFromParcel at the same position, so adding or
     * moving a field means changing both.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(spaceId)
        parcel.writeString(name)
        parcel.writeString(buildingCode)
        parcel.writeInt(capacity)
        parcel.writeInt(freeSeats)
        parcel.writeFloat(rating)
        parcel.writeString(floor)
        parcel.writeInt(ratingCount)
        // Presence flag, followed by the value when there is one
        if (freeSeatsAtStartTime == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(freeSeatsAtStartTime)
        }
        parcel.writeString(typeName)
        parcel.writeStringList(pictureUrls)
        reservationStatus.writeToParcel(parcel, flags)
        parcel.writeInt(if (chargeable) 1 else 0)
        // Writes the count before the entries so the reader knows how many PricingInfo records
        // follow, and zero entries leaves only the count.
        parcel.writeInt(pricing.size)
        pricing.forEach { it.writeToParcel(parcel, flags) }
    }

    /**
     * A companion object named CREATOR gives the class the static CREATOR field that Android looks
     * up when it rebuilds a parcelled object.
     */
    companion object CREATOR : Parcelable.Creator<FacilityResult> {
        override fun createFromParcel(parcel: Parcel): FacilityResult {
            // The non-null assertions hold only because writeToParcel writes these strings from
            // non-null properties.
            val spaceId = parcel.readString()!!
            val name = parcel.readString()!!
            val buildingCode = parcel.readString()!!
            val capacity = parcel.readInt()
            val freeSeats = parcel.readInt()
            val rating = parcel.readFloat()
            val floor = parcel.readString()!!
            val ratingCount = parcel.readInt()
            val freeSeatsStartTime = run {
                // Reads the presence flag, then reads the value only when the flag is non-zero,
                // matching the writer's 0 or 1 followed by the count.
                if (parcel.readInt() == 0) null else parcel.readInt()
            }
            val typeName = parcel.readString()!!
            val pictureUrls = parcel.createStringArrayList()!!
            val reservationStatus = ReservationStatus.CREATOR.createFromParcel(parcel)
            val chargeable = parcel.readInt() != 0
            // Reads the count and then that many PricingInfo records, so a count of 0 gives an
            // empty list.
            val pricing = (0 until parcel.readInt()).map { PricingInfo.CREATOR.createFromParcel(parcel) }
            return FacilityResult(
                spaceId = spaceId,
                name = name,
                buildingCode = buildingCode,
                capacity = capacity,
                freeSeats = freeSeats,
                rating = rating,
                floor = floor,
                ratingCount = ratingCount,
                freeSeatsAtStartTime = freeSeatsStartTime,
                typeName = typeName,
                pictureUrls = pictureUrls,
                reservationStatus = reservationStatus,
                chargeable = chargeable,
                pricing = pricing
            )
        }

        override fun newArray(size: Int): Array<FacilityResult?> {
            return arrayOfNulls(size)
        }
    }
}
