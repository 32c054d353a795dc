/*
 * Models a bookable space that Gson fills from JSON, that travels between Android components
 * through a hand-written Parcel format, and that serves as a search result. Status and
 * availability come from the nested ReservationStatus. Reservation permissions come from the
 * ServiceLevelSpec whose level name matches the caller's Identity. Change messages are applied
 * through from(), which uses parseStatus to accept either a nested "reservation_status" object or
 * flat status fields. The CREATOR and writeToParcel must handle fields in exactly the same order
 * with the same null markers, or every later field is misread.
 */
package fi.weldevel.aaltospace.models

import com.google.gson.JsonObject
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.fenrelio.sdk.meta.MetaFeature
import fi.weldevel.aaltospace.search.SearchFilter
import org.joda.time.DateTime
import java.util.Locale
import kotlinx.parcelize.parcelableCreator

/**
 * Returns the current status and an optional start time, preferring the nested
 * "reservation_status" object (keys "now" and "on_time") over the top-level "status" and
 * "status_start_time". If the chosen status key is absent, get returns null and reading asString
 * from it throws.
 */
private fun JsonObject.parseStatus(): Pair<String, String?> {
    if (has("reservation_status")) {
        val reservationStatusObject = get("reservation_status").asJsonObject
        val status = reservationStatusObject.get("now").asString
        val statusStart = if (reservationStatusObject.has("on_time")) {
            reservationStatusObject.get("on_time").asString
        } else null

        return Pair(status, statusStart)
    } else {
        val status = get("status").asString
        val statusStart = if (has("status_start_time")) {
            get("status_start_time").asString
        } else null

        return Pair(status, statusStart)
    }
}

data class Facility(
        @SerializedName("buildingCode") override val buildingCode: String,
        @SerializedName("spaceType") override val name: String,
        @SerializedName("capacity") override val capacity: Int,
        @SerializedName("spaceId") override val spaceId: String,
        @SerializedName("floor") override val floor: String,
        @SerializedName("freeSeats") override val freeSeats: Int,
        @SerializedName("rating") override val rating: Float,
        @SerializedName("userRating") val userRating: Int,
        @SerializedName("type") @get:JvmName("getTypeName") val type: String,
        @SerializedName("freeSeatsStartTime") override val freeSeatsAtStartTime: Int?,
        @SerializedName("ratingCount") override val ratingCount: Int,
        @SerializedName("pictureUrls") val pictureUrls: List<String>,
        @SerializedName("category") val category: String,
        @SerializedName("equipments") val equipment: List<String>,
        @SerializedName("reservations") val reservations: List<Reservation>?,
        @SerializedName("filterCategories") val categories: List<String>,
        @SerializedName("additionalInformation") val additionalInformation: String?,
        @SerializedName("adjustable") val adjustable: Boolean,
        @SerializedName("ventilationBoost") val ventilationBoost: Int = -1,
        @SerializedName("temperature") val temperature: Int,
        @SerializedName("serviceLevels") private val serviceLevels: List<ServiceLevelSpec>,
        @SerializedName("nextReservationAt") val nextReservationAt: String,
        @SerializedName("reservationStatus") val reservationStatus: ReservationStatus,
        @SerializedName("pricing") val pricing: List<PricingInfo>)
: BaseFacility, Parcelable, SearchResult, Comparable<Facility> {

    companion object {

        const val BOOKED = "booked"
        const val FREE = "free"
        const val IN_USE = "in_use"

        @JvmField val CREATOR: Parcelable.Creator<Facility> = object : Parcelable.Creator<Facility> {
            override fun createFromParcel(source: Parcel): Facility {

                val buildingCode = source.readString()
                val name = source.readString()
                val capacity = source.readInt()
                val spaceId = source.readString()
                val floor = source.readString()
                val freeSeats = source.readInt()
                val rating = source.readFloat()
                val userRating = source.readInt()
                val facilityType = source.readString()
                // A leading int of 0 means null; otherwise the value follows, matching the 1/0
                // marker written in writeToParcel.
                val freeSeatsStartTime = if (source.readInt() == 0) null else source.readInt()
                val ratingCount = source.readInt()
                val picturesUrl = source.createStringArrayList()
                val category = source.readString()
                val equipment= source.createStringArrayList()
                // Uses the same flag scheme, then a count and that many Reservation records; for
                // example flag 1 and count 2 read two reservations.
                val reservations = if (source.readInt() == 0) {
                    null
                } else {
                    mutableListOf<Reservation>().apply {
                        repeat(source.readInt()) {
                            add(parcelableCreator<Reservation>().createFromParcel(source))
                        }
                    }
                }
                val categories = source.createStringArrayList()
                val additionalInformation = source.readString()
                // Booleans travel as ints, and any nonzero value reads as true.
                val adjustable = source.readInt() != 0
                val ventilationBoost = source.readInt()
                val temperature = source.readInt()

                // Service levels and pricing carry no null flag, only a count followed by that
                // many entries, so an empty list round-trips as count 0.
                val serviceLevels = mutableListOf<ServiceLevelSpec>()
                repeat(source.readInt()) {
                    serviceLevels.add(ServiceLevelSpec.CREATOR.createFromParcel(source))
                }

                val nextReservationAt = source.readString()
                val reservationStatus = ReservationStatus.CREATOR.createFromParcel(source)

                val pricing = mutableListOf<PricingInfo>()
                repeat(source.readInt()) {
                    pricing.add(PricingInfo.CREATOR.createFromParcel(source))
                }

                return Facility(buildingCode, name, capacity, spaceId, floor, freeSeats, rating, userRating, facilityType, freeSeatsStartTime,
                        ratingCount, picturesUrl, category, equipment, reservations, categories, additionalInformation, adjustable, ventilationBoost,
                        temperature, serviceLevels, nextReservationAt, reservationStatus, pricing)
            }

            override fun newArray(size: Int): Array<Facility?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Builds a fixed sample facility with every service level variant, a blank reservation
         * status and placeholder pricing.
         */
        fun mock(): Facility {
            return Facility("R001", "Test Space 1", 5, "U599", "K", 5, 0.0f, 0, "group",
                    5, 0, listOf(), "foo", listOf(), listOf(), listOf(), null,
                    false, temperature = 0, serviceLevels = ServiceLevelSpec.allVariants(), nextReservationAt = "",
                    reservationStatus = ReservationStatus.blank(), pricing = PricingInfo.placeholder())
        }
    }

    // Among pricing entries that apply at the given time, picks the one with the highest hourly
    // price in cents, or returns null when none apply.
    fun pricingInfoFor(dateTime: DateTime): PricingInfo? = pricing.filter { it.appliesForDate(dateTime) }.maxByOrNull { it._hourlyPriceCents }

    // Orders by spaceId string alone, so sorting is lexicographic (for example "U10" sorts before
    // "U9") and ignores every other field.
    override fun compareTo(other: Facility) = spaceId.compareTo(other.spaceId)

    // Lowercases type with the default locale before looking up the usage type.
    override val usageType: FacilityUsageType get() {
        val facilityTypeLower = type.toLowerCase()
        return FacilityUsageType.findWithString(facilityTypeLower)
    }

    override val availability: FacilityAvailability get() {
        val type = AvailabilityType.fromString(status)
        return FacilityAvailability(type, freeSeats)
    }

    override val availabilityAtStartTime: FacilityAvailability get() {
        // Falls back to the current status and free seats when no start-time values are present.
        val availabilityType = AvailabilityType.fromString(if (statusAtStartTime != null) statusAtStartTime else status)
        val freeSeats = if (freeSeatsAtStartTime != null) freeSeatsAtStartTime else freeSeats!!
        return FacilityAvailability(availabilityType, freeSeats)
    }

    override val status: String get() = reservationStatus.smartStatus

    override val statusAtStartTime: String? get() = reservationStatus.smartTime

    // An identity whose service level has no matching spec is treated as non-chargeable, and the
    // can* checks below use the same false fallback.
    override fun chargeable(identity: Identity) = getServiceLevelSpec(identity)?.chargeable ?: false

    override fun getType(): Int = 1

    override val pictureUrl: String get() = pictureUrls.firstOrNull() ?: ""

    // Copies display fields into a FacilityResult, with chargeability evaluated for the given
    // identity.
    fun toResult(identity: Identity): FacilityResult {
        val facilityCanBeCharged = chargeable(identity)
        return FacilityResult(spaceId, name, buildingCode,
                capacity, freeSeats, rating, floor, ratingCount, freeSeatsAtStartTime, type, pictureUrls, reservationStatus,
                facilityCanBeCharged, pricing)
    }

    // Returns a copy updated with the values of a change message
    fun from(change: JsonObject): Facility {
        // Only building code, name, spaceId, free seats and status change, and every other field
        // is kept from this instance. The new ReservationStatus is built from the parsed status
        // and start time, with its last two arguments null.
        val buildingCode = change.get("buildingCode").asString
        val facilityType = change.get("spaceType").asString
        val spaceId = change.get("spaceId").asString
        val (availability, availabilityStart) = change.parseStatus()
        // The change message uses the snake-case key "free_seats", unlike the "freeSeats" key of
        // the full facility JSON.
        val freeSeats = change.get("free_seats").asInt
        return copy(buildingCode = buildingCode, name = facilityType, spaceId = spaceId, freeSeats = freeSeats,
                reservationStatus = ReservationStatus(availability, availabilityStart, null, null))
    }

    fun isBooked(): Boolean = status == BOOKED

    fun isFulldayReservableOnly(): Boolean = usageType == FacilityUsageType.OFFICE

    // An empty feature list matches everything; otherwise every requested feature must appear
    // among the parsed categories.
    private fun matchesFeatures(features: List<FacilityFeature>): Boolean {
        return features.isEmpty() || getFeatures().containsAll(features)
    }

    // Compares spaceId with the feature title, ignoring case.
    fun isSameAsFeature(feature: MetaFeature): Boolean {
        return spaceId.equals(feature.title, true)
    }

    fun getFeatures(): List<FacilityFeature> {
        // Categories that FacilityFeature.fromString maps to null are dropped.
        return categories.mapNotNull { FacilityFeature.fromString(it) }
    }

    fun canPreReserve(identity: Identity) = getServiceLevelSpec(identity)?.preReservable ?: false

    fun canReserveWhole(identity: Identity) = getServiceLevelSpec(identity)?.reservableWhole ?: false

    fun canAdHocReserve(identity: Identity) = getServiceLevelSpec(identity)?.reservableAdHoc ?: false

    fun canAdHocReserveOnly(identity: Identity) = canAdHocReserve(identity) && !canPreReserve(identity)

    fun canReserve(identity: Identity) = canAdHocReserve(identity) || canPreReserve(identity)

    // Picks the first spec whose levelName equals the identity's service level, and returns null
    // if none matches, which makes every permission check false.
    fun getServiceLevelSpec(identity: Identity) = serviceLevels.firstOrNull { it.levelName == identity.serviceLevel }

    // Every criterion must hold. With searchFromReservable set, a booked facility is excluded even
    // if ad hoc reservable. A capacity of 3 passes only when freeSeats is at least 3. The text
    // must be a substring of spaceId or name, and an empty search matches everything.
    fun matchesSearchFilter(filter: SearchFilter, identity: Identity): Boolean {
        val searchString = filter.search.toLowerCase(Locale.getDefault())
        val correctType = filter.typeFilter == FacilityUsageType.UNSPECIFIED || usageType == filter.typeFilter
        val reservationSearchFilter = if (!filter.searchFromReservable) true
        else canAdHocReserve(identity) and !isBooked()
        val prereservationSearchFilter =
                if (filter.searchFromPrereservable) canPreReserve(identity)
                else true
        val featureSearchFilter = matchesFeatures(filter.features)
        val capacitySearchFilter = filter.capacity <= freeSeats
        val searchFilter = searchString.isEmpty() || spaceId.toLowerCase().contains(searchString) || name.toLowerCase().contains(searchString)
        return prereservationSearchFilter && correctType && searchFilter && reservationSearchFilter && featureSearchFilter && capacitySearchFilter
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(buildingCode)
        dest.writeString(name)
        dest.writeInt(capacity)
        dest.writeString(spaceId)
        dest.writeString(floor)
        dest.writeInt(freeSeats)
        dest.writeFloat(rating)
        dest.writeInt(userRating)
        dest.writeString(type)
        // Writes 1 then the value, or a lone 0 for null, matching the flag that CREATOR reads.
        freeSeatsAtStartTime?.let {
            dest.writeInt(1)
            dest.writeInt(it)
        } ?: dest.writeInt(0)
        dest.writeInt(ratingCount)
        dest.writeStringList(pictureUrls)
        dest.writeString(category)
        dest.writeStringList(equipment)
        reservations?.let {
            dest.writeInt(1)
            dest.writeInt(it.size)
            it.forEach { reservation -> reservation.writeToParcel(dest, flags) }
        } ?: dest.writeInt(0)
        dest.writeStringList(categories)
        dest.writeString(additionalInformation)
        dest.writeInt(if (adjustable) 1 else 0)
        dest.writeInt(ventilationBoost)
        dest.writeInt(temperature)
        dest.writeInt(serviceLevels.size)
        serviceLevels.forEach { it.writeToParcel(dest, flags) }
        dest.writeString(nextReservationAt)
        reservationStatus.writeToParcel(dest, flags)
        dest.writeInt(pricing.size)
        pricing.forEach { it.writeToParcel(dest, flags) }
    }
}
