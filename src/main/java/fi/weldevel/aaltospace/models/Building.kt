/*
 * Models a building parsed from a Gson JsonObject by build, with opening hours keyed by day string
 * and a list of floors, and flattens it to and from an Android Parcel. Facilities are tied to
 * floors by matching floor names, and map features are tied to the building by their tags.
 * getOpeningHoursForDate turns a date into a yyyy-MM-dd key, so a lookup hits only when the JSON
 * day keys use that same form.
 */
package fi.weldevel.aaltospace.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.JsonObject
import com.fenrelio.sdk.meta.MetaFeature

import fi.weldevel.aaltospace.utils.DateTimeHelpers

import java.util.Date

import org.joda.time.DateTime

data class Building(
    val code: String,
    val name: String,
    val address: String,
    val pictureUrl: String,
    val coordinates: List<Long>,
    val openingHours: HashMap<String, Range>,
    val floors: List<Floor>,
) : Parcelable, Comparable<Building> {

    /**
     * Matches on exact floor name and returns null when no floor has the facility's floor name.
     */
    fun findFloorFor(baseFacility: BaseFacility) = floors.firstOrNull { it.name == baseFacility.floor }

    fun findFloorWithName(name: String) = floors.firstOrNull { it.name == name }

    override fun compareTo(other: Building) = this.name.compareTo(other.name)

    fun isBuildingFor(feature: MetaFeature): Boolean {
        // Building R038 also matches features tagged R028
        if (code == "R038") {
            if (feature.tags.contains("R028")) return true
        }
        // Otherwise the building matches only a feature whose tags contain its own code.
        return feature.tags.contains(code)
    }

    /**
     * Uses the first matching feature: its buildingRef when that is non-null and non-empty,
     * otherwise its id; null when no feature matches.
     */
    fun refIdFromFeatures(features: List<MetaFeature>): String? {
        findBuildingFeature(features)?.let {
            if (it.buildingRef != null && it.buildingRef.isNotEmpty()) return it.buildingRef
            return it.id
        }
        return null
    }

    private fun findBuildingFeature(features: List<MetaFeature>) = features.firstOrNull { isBuildingFor(it) }

    fun getOpeningHoursForDate(date: Date): Range? = getOpeningHoursForDate(DateTime(date))

    /**
     * The key is formatted in the DateTime's own zone, and a day missing from the map gives null.
     */
    private fun getOpeningHoursForDate(date: DateTime): Range? = openingHours[date.toString("yyyy-MM-dd")]

    override fun describeContents(): Int = 0

    /**
     * Writes a count before each list and map so createFromParcel knows how many items to read
     * back; the field order here must match the read order exactly.
     */
    override fun writeToParcel(out: Parcel, flags: Int) = with(out) {
        writeString(code)
        writeString(name)
        writeString(address)
        writeString(pictureUrl)
        writeInt(coordinates.size)
        coordinates.forEach { writeLong(it) }
        writeInt(openingHours.size)
        openingHours.forEach { entry ->
            writeString(entry.key)
            entry.value.writeToParcel(this, flags)
        }
        writeInt(floors.size)
        floors.forEach { it.writeToParcel(this, flags) }
    }

    companion object {

        fun blank() =
            Building("", "", "", "", emptyList(), HashMap(), emptyList())

        /**
         * Reads members directly, so a missing buildingCode, name, address, picture_urls,
         * coordinates or floors member makes this throw; street falls back to "-" and the picture
         * to an empty string when absent or empty.
         */
        fun build(source: JsonObject): Building {
            val buildingCode = source.get("buildingCode").asString
            val name = source.get("name").asString
            val addressObject = source.get("address").asJsonObject
            val street = if (addressObject.has("street")) addressObject.get("street").asString else "-"
            val picturesJson = source.getAsJsonArray("picture_urls")
            val picture = if (picturesJson.size() > 0) picturesJson[0].asString else ""
            val coordinatesJson = source.getAsJsonArray("coordinates")
            val coordinates = mutableListOf<Long>()
            for (el in coordinatesJson) {
                coordinates.add(el.asLong)
            }
            // Days lacking either a from or a to time are left out of the map.
            val openingHoursNextSevenDays = parseHours("opening_hours_next_seven_days", source)
            val floors = source
                .get("floors")
                .asJsonArray
                .map { Floor.create(it.asJsonObject) }
            return Building(buildingCode, name, street, picture, coordinates.toList(), openingHoursNextSevenDays, floors)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<Building> = object : Parcelable.Creator<Building> {
            override fun createFromParcel(source: Parcel): Building {
                val code = source.readString()!!
                val name = source.readString()!!
                val address = source.readString()!!
                val pictureUrl = source.readString()!!
                val coordinates = arrayListOf<Long>().apply {
                    repeat(source.readInt()) {
                        add(source.readLong())
                    }
                }
                val openingHours = hashMapOf<String, Range>().apply {
                    repeat(source.readInt()) {
                        // A null key is stored as an empty string; each Range reads its own fields
                        // from the parcel.
                        put(source.readString().orEmpty(), Range.CREATOR.createFromParcel(source)!!)
                    }
                }
                val floors = arrayListOf<Floor>().apply {
                    repeat(source.readInt()) {
                        add(Floor.CREATOR.createFromParcel(source)!!)
                    }
                }
                return Building(code, name, address, pictureUrl, coordinates, openingHours, floors)
            }

            override fun newArray(size: Int): Array<Building?> = arrayOfNulls(size)

        }
    }
}

/**
 * Builds each day's Range by prefixing the day key to its from and to times and parsing both with
 * the shared formatter; returns an empty map when the header is absent.
 */
private fun parseHours(header: String, data: JsonObject): HashMap<String, Range> {
    val hours = HashMap<String, Range>()
    if (data.has(header)) {
        val openingHoursJson = data.get(header).asJsonObject
        for ((day, dayHours) in openingHoursJson.entrySet()) {
            val dayHoursJson = dayHours.asJsonObject
            if (dayHoursJson.has("from") && dayHoursJson.has("to")) {
                hours[day] = Range(
                    DateTimeHelpers.dateTimeFormatter
                        .parseDateTime("$day ${dayHoursJson.get("from").asString}"),
                    DateTimeHelpers.dateTimeFormatter
                        .parseDateTime("$day ${dayHoursJson.get("to").asString}")
                )
            }
        }
    }
    return hours
}
