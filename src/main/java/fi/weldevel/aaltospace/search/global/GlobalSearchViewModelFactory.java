/*
 * Builds the global search view model from four dependencies that are passed in once at
 * construction and shared by every view model this factory creates.
 */
package fi.weldevel.aaltospace.search.global;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import fi.weldevel.aaltospace.DataProvider;
import fi.weldevel.aaltospace.FavoritesProvider;
import fi.weldevel.aaltospace.api.IRealService;
import fi.weldevel.aaltospace.utils.FeatureProvider;

public class GlobalSearchViewModelFactory  implements ViewModelProvider.Factory {

    private final IRealService service;

    private final DataProvider provider;

    private final FeatureProvider featureProvider;

    private final FavoritesProvider favoritesProvider;

    public GlobalSearchViewModelFactory(final IRealService service, final DataProvider provider,
                               final FeatureProvider featureProvider,
                               final FavoritesProvider favoritesProvider) {
        this.service = service;
        this.provider = provider;
        this.featureProvider = featureProvider;
        this.favoritesProvider = favoritesProvider;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // The requested class is never examined: each call makes a new GlobalSearchViewModel with
        // the same four dependencies, and because the cast is unchecked, a request for another
        // type fails only where the caller uses the result.
        return (T) new GlobalSearchViewModel(service, provider, featureProvider, favoritesProvider);
    }

}
