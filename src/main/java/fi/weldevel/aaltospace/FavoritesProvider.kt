/*
 * Keeps the favorite facilities and the latest favorite search results in memory and exposes each
 * as LiveData of FavoriteResults, tagged All or Searched. fetchFavorites and fetchSearchFavorites
 * return the service's Observables, and each emitted list is posted into the matching
 * MutableLiveData. addFavorite and removeFavorite edit only the local list, and do nothing until a
 * fetch has set it.
 */
package fi.weldevel.aaltospace

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import fi.weldevel.aaltospace.api.IRealService
import fi.weldevel.aaltospace.find_space.FavoriteResults
import fi.weldevel.aaltospace.find_space.FavoriteType
import fi.weldevel.aaltospace.models.Facility
import fi.weldevel.aaltospace.models.FacilityResult
import rx.Observable

class FavoritesProvider(private val service: IRealService) {

    private val _allFavorites: MutableLiveData<List<Facility>> = MutableLiveData()
    private val _searchedFavorites: MutableLiveData<List<FacilityResult>> = MutableLiveData()

    /**
     * Each facility is converted with the current identity, which must exist whenever this runs or
     * the !! throws; hasFavorites is simply whether the list is non-empty.
     */
    val allFavoritesResults: LiveData<FavoriteResults> = Transformations.map(_allFavorites) { favorites ->
        FavoriteResults(
            favorites.map { it.toResult(SpaceApplication.getIdentity()?.identity!!) },
            false,
            favorites.isNotEmpty(),
            FavoriteType.All
        )
    }

    /**
     * hasFavorites is read from the current all-favorites list (the mapped allFavoritesResults is
     * not updated while nothing observes it) and is not recomputed when that changes. It is false
     * while that list is unset.
     */
    val searchFavoriteResults: LiveData<FavoriteResults> = Transformations.map(_searchedFavorites) { favorites ->
        FavoriteResults(
            favorites,
            false,
            _allFavorites.value?.isNotEmpty() ?: false,
            FavoriteType.Searched
        )
    }

    fun addFavorite(facility: Facility) {
        // The new list is built from the current value, so a post that has not yet landed is not
        // seen.
        _allFavorites.value?.let {
            _allFavorites.postValue(it + facility)
        }
    }

    fun removeFavorite(facility: Facility) {
        _allFavorites.value?.let { list ->
            _allFavorites.postValue(list.filter { it.spaceId != facility.spaceId })
        }
    }

    fun fetchFavorites(): Observable<List<Facility>> = service.fetchFavorites()
        .doOnNext {
            // postValue lets emissions arrive on any thread; observers see the list later, on the
            // main thread.
            _allFavorites.postValue(it)
        }

    fun fetchSearchFavorites(query: Map<String, String>): Observable<List<FacilityResult>> = service.searchFacilities(query)
        .doOnNext {
            _searchedFavorites.postValue(it)
        }
}
