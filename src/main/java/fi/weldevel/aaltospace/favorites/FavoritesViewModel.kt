/*
 * Loads the favorite facilities per building and exposes them as a LiveData ViewState. load
 * refreshes the identity with room reservations, then fetches favorites and publishes them with
 * loading cleared. favorite sends a favorite change through FavoriteHandler. It also re-filters
 * the shown map against the current identity. Subscriptions from load are held until onCleared.
 */
package fi.weldevel.aaltospace.favorites

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import fi.weldevel.aaltospace.DataProvider
import fi.weldevel.aaltospace.FavoritesProvider
import fi.weldevel.aaltospace.SpaceApplication
import fi.weldevel.aaltospace.api.FavoriteHandler
import fi.weldevel.aaltospace.api.IRealService
import fi.weldevel.aaltospace.models.Building
import fi.weldevel.aaltospace.models.Facility
import fi.weldevel.aaltospace.models.IdentityWithDetails
import fi.weldevel.aaltospace.utils.ErrorLogger
import fi.weldevel.aaltospace.utils.RxUtils
import rx.subscriptions.CompositeSubscription

class FavoritesViewModel(val service: IRealService,
                         val provider: DataProvider,
                         val favoritesProvider: FavoritesProvider) : ViewModel() {

    private val viewState = MutableLiveData<ViewState>()
    private val subs = CompositeSubscription()

    init {
        viewState.value = ViewState()
    }

    fun viewState(): LiveData<ViewState> {
        return viewState
    }

    fun load() {
        // The identity result is discarded; flatMap only makes getFavorites start after the
        // identity fetch emits.
        val observable = provider.getIdentityWithRoomReservations(true)
            .flatMap { provider.getFavorites() }
            .compose(RxUtils.applySchedulers())
        // Both callbacks set viewState.value, which LiveData allows only on the main thread.
        val subscription = observable.subscribe({
            viewState.value = current().copy(
                loading = false,
                favorites = it
            )
        }, {
            // Errors are logged and loading ends, so the spinner is hidden.
            ErrorLogger.log("FavoritesViewModel", "Error while getting favorites", it)
            viewState.value = current().copy(loading = false)
        })
        subs.add(subscription)
    }

    fun favorite(context: Context, facility: Facility, isFavorite: Boolean) {
        FavoriteHandler(context, service, favoritesProvider).favorite(facility, isFavorite)
            .subscribe({
                viewState.value = current().withFavorites(it)
            }, {
                ErrorLogger.log("FavoritesViewModel", "Unable to favorite", it)
            })
        // Runs right away, before the request answers, filtering by the identity currently held by
        // SpaceApplication.
        viewState.value = current().withFavorites(SpaceApplication.getIdentity(context))
    }

    /**
     * Falls back to a default state, which has loading true and no favorites.
     */
    private fun current() = viewState.value ?: ViewState()

    override fun onCleared() {
        subs.clear()
        super.onCleared()
    }

    data class ViewState(val loading: Boolean = true,
                         val favorites: Map<Building, List<Facility>>? = null) {
        /**
         * For example, {A: [], B: [f]} gives true, {A: []} gives false and null gives false.
         */
        fun hasFavorites() = favorites?.values?.any { it.isNotEmpty() } ?: false
        /**
         * Keeps every building key but keeps only facilities the identity has favorited. A null
         * identity empties each list, and null favorites returns the state unchanged.
         */
        fun withFavorites(identity: IdentityWithDetails?): ViewState {
            return if (favorites != null) {
                val oldMap = favorites
                val newMap = mutableMapOf<Building, List<Facility>>()
                oldMap.forEach { item ->
                    val facilities = item.value.filter { facility ->
                        identity?.hasFavorited(facility) ?: false
                    }
                    newMap[item.key] = facilities
                }
                copy(favorites = newMap)
            } else this
        }
    }
}
