/*
 * Builds SearchResultsViewModel instances for ViewModelProvider, passing each one the same four
 * services held since construction.
 */
package fi.weldevel.aaltospace.find_space;

import androidx.lifecycle.ViewModelProvider;

import fi.weldevel.aaltospace.DataProvider;
import fi.weldevel.aaltospace.FavoritesProvider;
import fi.weldevel.aaltospace.api.IRealService;
import fi.weldevel.aaltospace.utils.SessionStore;

public class SearchResultsViewModelFactory implements ViewModelProvider.Factory {
    private final IRealService service;
    private final DataProvider provider;
    private final SessionStore sessionStore;
    private final FavoritesProvider favoritesProvider;

    public SearchResultsViewModelFactory(final IRealService service,
                                         final DataProvider provider,
                                         final SessionStore sessionStore,
                                         final FavoritesProvider favoritesProvider) {
        this.service = service;
        this.provider = provider;
        this.sessionStore = sessionStore;
        this.favoritesProvider = favoritesProvider;
    }

    @Override
    public SearchResultsViewModel create(Class model) {
        return new SearchResultsViewModel(this.service, this.provider, this.sessionStore, this.favoritesProvider);
    }
}
