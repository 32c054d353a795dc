/*
 * Holds the filters for a space search and returns a changed copy from each update method. It
 * turns those filters into a string map of request parameters and passes itself between Android
 * components as a Parcelable. setBuildingIds stores building codes and an optional closing time,
 * which splitQuery and the session length computation then use. writeToParcel and createFromParcel
 * must handle the fields in the same order.
 */
package fi.weldevel.aaltospace.find_space

import android.os.Parcel
import android.os.Parcelable
import fi.weldevel.aaltospace.models.Building
import fi.weldevel.aaltospace.models.FacilityFeature
import fi.weldevel.aaltospace.models.FacilityUsageType
import fi.weldevel.aaltospace.models.Range
import fi.weldevel.aaltospace.utils.min
import fi.weldevel.aaltospace.utils.withZeroSeconds
import org.joda.time.DateTime
import org.joda.time.Minutes
import java.io.Serializable

/**
 * Session length in minutes used when no duration is given.
 */
private const val DEFAULT_MINUTES = 60

data class SearchQuery(
        val capacity: Int = 1,
        var startTime: DateTime = DateTime.now(),
        val duration: Int = DEFAULT_MINUTES,
        val types: List<FacilityUsageType> = ArrayList(),
        val features: List<FacilityFeature> = ArrayList(),
        val buildings: List<String> = emptyList(),
        val onlyFavorites: Boolean = false,
        val latestReservableTime: DateTime? = null,
        private val buildingIds: List<String> = emptyList()
) : Parcelable {

    fun updateCapacity(capacity: Int): SearchQuery {
        return copy(capacity = capacity)
    }

    fun updateDuration(duration: Int): SearchQuery {
        return copy(duration = duration)
    }

    fun updateStartTime(startTime: DateTime): SearchQuery {
        return copy(startTime = startTime)
    }

    /**
     * Chunks buildingIds, not buildings, so it returns an empty list until setBuildingIds has
     * filled them. For example, five codes with howMany 2 give three queries holding 2, 2 and 1
     * buildings; chunked throws if howMany is not positive.
     */
    fun splitQuery(howMany: Int): List<SearchQuery> {
        return buildingIds.chunked(howMany).map { copy(buildings = it) }
    }

    // Office searches span up to three hours, capped by the latest reservable time.
    private fun calculateDuration(): Int {
        // With a start of 10:00 and a latest reservable time of 12:00, the office session is 120
        // minutes; with no latest time it is 180. Other types use duration as given.
        return if (types.contains(FacilityUsageType.OFFICE)) {
            Minutes.minutesBetween(startTime, min(
                    startTime.plusMinutes(180),
                    latestReservableTime ?: startTime.plusMinutes(180)
            )).minutes
        } else duration
    }

    /**
     * Types behave as a single choice: adding replaces any earlier type, and removing clears the
     * whole list whatever type is passed.
     */
    fun updateTypes(type: FacilityUsageType, added: Boolean): SearchQuery {
        val items = if (added) listOf(type) else listOf()
        return copy(types = items)
    }

    /**
     * Edits a mutable copy so this query stays unchanged; distinct drops a feature that is added
     * twice.
     */
    fun updateFeatures(feature: FacilityFeature, selected: Boolean): SearchQuery {
        val items = features.toMutableList()
        if (selected) items.add(feature) else items.remove(feature)
        return copy(features = items.distinct())
    }

    /**
     * start_time, session_length and space_for are always sent, with seconds zeroed on the start
     * time. The other keys appear only when their filter is set, with enum names lowercased and
     * lists comma-joined; latestReservableTime is never sent and only shapes session_length.
     */
    fun toQueryMap(): Map<String, String> = hashMapOf(
            "start_time" to startTime.withZeroSeconds().toString(),
            "session_length" to calculateDuration().toString(),
            "space_for" to capacity.toString()
    ).apply {
        if (onlyFavorites) set("only_favorites", "true")
        if (features.isNotEmpty()) set("services", features.joinToString(",") { it.toString().toLowerCase() })
        if (types.isNotEmpty()) set("type", types.joinToString(",") { it.toString().toLowerCase() })
        if (buildings.isNotEmpty()) set("building", buildings.joinToString(","))
    }

    /**
     * Without an opening range, latestReservableTime becomes null, which removes the office cap.
     */
    fun setBuildingIds(buildings: List<Building>, opening: Range? = null): SearchQuery =
            copy(buildingIds = buildings.map { it.code }, latestReservableTime = opening?.to)

    fun asFavoriteQuery() =
            copy(onlyFavorites = true)


    /**
     * The order of these writes is the parcel layout. Each enum list is written as a count
     * followed by the constant names.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(capacity)
        parcel.writeSerializable(startTime)
        parcel.writeInt(duration)
        parcel.writeInt(types.size)
        for (type in types) {
            parcel.writeString(type.name)
        }
        parcel.writeInt(features.size)
        for (feature in features) {
            parcel.writeString(feature.name)
        }
        parcel.writeStringList(buildings)
        parcel.writeInt(if (onlyFavorites) 1 else 0)
        parcel.writeSerializable(latestReservableTime)
        parcel.writeStringList(buildingIds)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SearchQuery> {

            override fun createFromParcel(parcel: Parcel): SearchQuery {
                val capacity = parcel.readInt()
                val startTime = parcel.readSerializable() as DateTime
                val duration = parcel.readInt()
                val typesSize = parcel.readInt()
                var types = mutableListOf<FacilityUsageType>()
                for (i in 0 until typesSize) {
                    // valueOf throws if a name in the parcel matches no constant.
                    types.add(FacilityUsageType.valueOf(parcel.readString()))
                }
                val featureSize = parcel.readInt()
                var features = mutableListOf<FacilityFeature>()
                for (i in 0 until featureSize) {
                    features.add(FacilityFeature.valueOf(parcel.readString()))
                }
                val buildings = parcel.createStringArrayList()
                // onlyFavorites travels as 1 or 0.
                val onlyFavorites = parcel.readInt() != 0
                val latestReservableTime = parcel.readSerializable() as DateTime?
                val buildingIds = parcel.createStringArrayList()

                return SearchQuery(capacity, startTime, duration, types, features, buildings, onlyFavorites, latestReservableTime, buildingIds)
            }

            override fun newArray(size: Int): Array<SearchQuery?> {
                return arrayOfNulls(size)
            }

        }

        fun favoritesDefault(): SearchQuery = SearchQuery(onlyFavorites = true)

        /**
         * Starts from all defaults, so there is no reservable-time cap.
         */
        fun withBuildings(buildings: List<Building>): SearchQuery =
                SearchQuery().setBuildingIds(buildings)
    }
}
