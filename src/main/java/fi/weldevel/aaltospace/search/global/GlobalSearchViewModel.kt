/*
 * Holds the global search screen's state as LiveData: each GlobalSearchResults snapshot combines
 * facility results from DataProvider with MetaFeature matches filtered by title. On creation it
 * sets loading and fetches all features once into `features`, so a search that runs before that
 * callback finishes filters an empty list. doSearch raises a generation counter so that only the
 * newest subscription's result or error changes state. Every update copies the current value, or
 * the defaults, so fields not being changed are kept. reload repeats the last search if it isn't
 * blank.
 */
package fi.weldevel.aaltospace.search.global

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.fenrelio.sdk.meta.MetaFeature

import fi.weldevel.aaltospace.DataProvider
import fi.weldevel.aaltospace.FavoritesProvider
import fi.weldevel.aaltospace.api.FavoriteHandler
import fi.weldevel.aaltospace.api.IRealService
import fi.weldevel.aaltospace.find_space.FindSpaceResults
import fi.weldevel.aaltospace.models.Building
import fi.weldevel.aaltospace.models.Facility
import fi.weldevel.aaltospace.utils.ErrorLogger
import fi.weldevel.aaltospace.utils.FeatureProvider

class GlobalSearchViewModel(private val service: IRealService,
                            private val provider: DataProvider,
                            private val featureProvider: FeatureProvider,
                            private val favoritesProvider: FavoritesProvider) : ViewModel(),
        FeatureProvider.BuildingFinder {

    /**
     * Immutable snapshot pushed to observers; a null search leaves features null instead of
     * matching all of them.
     */
    data class GlobalSearchResults(val search: String? = "",
                                   val results: FindSpaceResults? = null,
                                   val features: List<MetaFeature>? = null,
                                   val loading: Boolean = false,
                                   val error: String? = null)

    private val searchResults = MutableLiveData<GlobalSearchResults>()
    private var features: List<MetaFeature> = listOf()
    /**
     * Each doSearch captures the incremented value, and its callbacks compare it to discard stale
     * replies; for example, "a" gets 1 and "ab" gets 2, so if "a" finishes last, 1 ≠ 2 and it is
     * ignored.
     */
    private var searchGeneration = 0

    init {
        searchResults.value = currentOrInitial().copy(loading = true)
        featureProvider.getAllFeatures { f ->
            features = f
            searchResults.value = currentOrInitial().copy(loading = false)
        }
    }


    /**
     * Resolves the ref to a building feature, then to the first provider building matching it; the
     * result is null if either lookup fails.
     */
    override fun findBuilding(buildingRef: String): Building? {
        return featureProvider.getBuildingFeature(buildingRef)?.let { bldF ->
            provider.buildings().firstOrNull { b -> b.isBuildingFor(bldF) }
        }
    }

    override fun findFloorName(feature: MetaFeature): String? {
        return featureProvider.findFloorName(feature)
    }

    fun doSearch(search: String?) {
        val generation = ++searchGeneration
        searchResults.value = currentOrInitial().copy(search = search,
                loading = true, error = null)

        provider.searchForFacilityByName(search).subscribe({ results ->
            if (generation != searchGeneration) return@subscribe
            // Case-insensitive substring match on titles, then wing names are dropped by exact,
            // case-sensitive comparison; for example, "wing" matches "A-Wing", but that title is
            // removed.
            val foundFeatures = if (search != null) {
                features.filter { it.title.toLowerCase().contains(search.toLowerCase()) }
                        .filter { !ignoredNames.contains(it.title) }
            } else null

            searchResults.value = currentOrInitial().copy(
                    results = results.withFeatures(foundFeatures, ::findBuilding,
                            ::findFloorName),
                    loading = false)
        }, { e ->
            if (generation != searchGeneration) return@subscribe
            searchResults.value =
                    currentOrInitial().copy(loading = false, error = e.localizedMessage)
        })
    }

    fun favorite(context: Context, facility: Facility, isFavorite: Boolean ) {
        FavoriteHandler(context, service, favoritesProvider).favorite(facility, isFavorite)
                .subscribe({
                    val results = currentOrInitial().results

                }, {e -> ErrorLogger.log("Hello","Unable to favorite",e)})
        val results = currentOrInitial().results

    }

    fun reload() {
        val results = currentOrInitial()

        // The default search is an empty string, which counts as blank, so a model that has never
        // searched does nothing here.
        if (results.search == null || results.search.isBlank()) {
            return
        }

        doSearch(results.search)
    }

    fun results(): LiveData<GlobalSearchResults> = searchResults

    /**
     * Falls back to defaults when no value has been set yet.
     */
    private fun currentOrInitial() = searchResults.value ?: GlobalSearchResults()
}
