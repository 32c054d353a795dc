package fi.weldevel.aaltospace.search;

import dagger.Subcomponent;

import fi.weldevel.aaltospace.di.scopes.ActivityScope;
import fi.weldevel.aaltospace.search.buildings.BuildingsSearchActivity;

/**
 * Subcomponent of the application component
 * Injects the search activities with activity scoped objects
 */
@Subcomponent(modules = SearchModule.class)
@ActivityScope
public interface SearchComponent {
    /**
     * ActivityScope objects live as long as this subcomponent instance. SearchActivity builds a
     * new one, with a new SearchModule, on each onCreate.
     */
    SearchActivity inject(SearchActivity target);
    BuildingsSearchActivity inject(BuildingsSearchActivity target);
}
