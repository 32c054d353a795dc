/*
 * Builds FavoritesViewModel instances from injected dependencies for ViewModelProviders.
 */
package fi.weldevel.aaltospace.favorites

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import fi.weldevel.aaltospace.DataProvider
import fi.weldevel.aaltospace.FavoritesProvider
import fi.weldevel.aaltospace.api.IRealService

class FavoritesViewModelFactory(private val service: IRealService,
                                private val provider: DataProvider,
                                private val favoritesProvider: FavoritesProvider) : ViewModelProvider.Factory {

    /**
     * modelClass is ignored; a FavoritesViewModel is returned even for another class, and the
     * unchecked cast then fails where the caller uses it.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return FavoritesViewModel(service, provider, favoritesProvider) as T
    }
}
