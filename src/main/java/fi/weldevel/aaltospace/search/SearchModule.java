/*
 * Supplies the search presenters for the search subcomponent. The building and the initial
 * reservable and prereservable flags given to the constructor go into every SearchPresenter it
 * provides, while BuildingsSearchPresenter receives only the application context and the data
 * provider.
 */
package fi.weldevel.aaltospace.search;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

import fi.weldevel.aaltospace.DataProvider;
import fi.weldevel.aaltospace.models.Building;
import fi.weldevel.aaltospace.search.buildings.BuildingsSearchPresenter;

import javax.inject.Named;

@Module
public class SearchModule {

    private static final String TAG = SearchModule.class.getCanonicalName();
    private final Building building;
    /**
     * The one-argument constructor leaves both flags false.
     */
    private boolean reservable = false;
    private boolean prereservable = false;

    public SearchModule(Building building){
        this.building = building;
    }

    // Constructor if you want to immediately start searching with certain filter
    public SearchModule(Building building, boolean reservable, boolean prereservable){
        this.building = building;
        this.reservable = reservable;
        this.prereservable = prereservable;
    }

    @Provides
    SearchPresenter providesLoginPresenter(
            @Named("Application") Context context, DataProvider dataProvider) {
        // Builds a new presenter on each call, since the method has no scope annotation.
        return new SearchPresenter(context, building, reservable, prereservable, dataProvider);
    }

    @Provides
    BuildingsSearchPresenter providesBuildingsSearchPresenter(
            @Named("Application") Context context, DataProvider dataProvider) {
        return new BuildingsSearchPresenter(context, dataProvider);
    }
}
