package fi.weldevel.aaltospace.find_space

import com.fenrelio.sdk.meta.MetaFeature

import fi.weldevel.aaltospace.models.Building
import fi.weldevel.aaltospace.models.Facility
import fi.weldevel.aaltospace.models.FacilityResult
import fi.weldevel.aaltospace.models.FeatureResult
import fi.weldevel.aaltospace.models.SearchResult

/**
 * Wraps search results grouped by building, along with geo-location features and loading state.
 */
data class FindSpaceResults(
    val results: HashMap<Building, List<SearchResult>>,

    val features: List<MetaFeature>? = null,

    val loading: Boolean = false
) {

    // clears results while keeping the buildings as keys
    fun clear(): FindSpaceResults {
        // Every building stays as a key with an empty list, so hasResults() becomes false while
        // the set of buildings is kept.
        val newResults: HashMap<Building, List<SearchResult>> = results.entries
            .fold(HashMap(), { map, entry ->
                map[entry.key] = emptyList()
                map
            })

        return copy(results = newResults)
    }

    fun loading(loading: Boolean): FindSpaceResults {
        return copy(loading = loading)
    }

    fun hasResults(): Boolean {
        // Buildings kept as keys with empty lists do not count as results.
        return results.filter { building ->
            building.value.isNotEmpty()
        }.isNotEmpty()
    }

    // attaches geo-location features to existing building results list
    fun withFeatures(
        features: List<MetaFeature>?,
        buildingFinder: (ref: String) -> Building?,
        floorNameFinder: (feature: MetaFeature) -> String?
    ): FindSpaceResults {
        // A null list returns this unchanged, but an empty list still produces a copy.
        if (features == null) return this

        // remove the overlapping results from features
        val finalFeatures = removeDuplicatesFrom(features)
            .sortedBy { feature ->
                feature.floorIndex
            }

        val map = HashMap(this.results)
        // The features are sorted by floorIndex, so each building's features are appended after
        // its existing results in floor order.
        finalFeatures.forEach { feature: MetaFeature ->
            val ref = feature.buildingRef
            val building = buildingFinder(ref)
            // Features whose buildingRef matches no building are dropped.
            building?.let {
                // if results for a building are already there, just add the feature there
                if (map[it] != null) {
                    val buildingFacilities = map[it]!!.toMutableList()
                    buildingFacilities.add(
                        FeatureResult(
                            feature,
                            floorNameFinder(feature)
                        )
                    )

                    map[it] = buildingFacilities
                } else {
                    // otherwise start a new list for the building
                    map[it] = listOf(
                        FeatureResult(
                            feature,
                            floorNameFinder(feature)
                        )
                    )
                }
            }
        }

        return copy(results = map)
    }

    // removes duplicate features in case they are already in facility results
    private fun removeDuplicatesFrom(features: List<MetaFeature>): List<MetaFeature> {
        val facilityIds = facilities.map { it.spaceId }

        // A feature counts as a duplicate when its title equals the spaceId of any facility.
        return features.filter { feature: MetaFeature -> feature.title !in facilityIds }
    }

    // all facility results across every building
    private val facilities: List<Facility>
        get() = results.map { it.value }.flatten().filterIsInstance<Facility>()

    fun hasFacility(facility: Facility): Boolean {
        // Matches on spaceId only, not on object equality.
        return facilities.any { it.spaceId == facility.spaceId }
    }

    /**
     * Assigns [FacilityResult] lists to the buildings whose code appears among them.
     */
    fun withResults(
        buildings: List<Building>,
        facilities: List<FacilityResult>
    ): FindSpaceResults {
        val newResults = HashMap(this.results)

        val codes = facilities.map {
            it.buildingCode
        }.distinct()

        // Matching buildings have their list replaced outright. Other buildings keep their lists,
        // and facilities whose code matches no building are dropped.
        buildings.filter { it.code in codes }.forEach { b ->
            newResults[b] = facilities.filter { r -> r.buildingCode == b.code }
        }

        return copy(results = newResults)
    }

    companion object {
        /**
         * Creates empty map of results in loading state.
         */
        fun blank(): FindSpaceResults {
            return FindSpaceResults(
                results = hashMapOf(),
                loading = true
            )
        }
    }
}
