/*
 * Dagger module that carries the floor and building chosen for one fragment. It builds a
 * FacilitiesPresenter from them plus the application context, data provider, data store and
 * session store resolved from the parent graph.
 */
package fi.weldevel.aaltospace.facilities;

import android.content.Context;

import dagger.Provides;

import fi.weldevel.aaltospace.DataProvider;
import fi.weldevel.aaltospace.models.Building;
import fi.weldevel.aaltospace.models.DataStore;
import fi.weldevel.aaltospace.models.Floor;
import fi.weldevel.aaltospace.utils.SessionStore;

import javax.inject.Named;

@dagger.Module
public class FacilitiesModule {
    private static final String TAG = FacilitiesModule.class.getCanonicalName();

    private final Floor floor;
    private final Building building;

    public FacilitiesModule(Floor floor, Building building) {
        this.floor = floor;
        this.building = building;
    }

    /**
     * The method has no scope annotation, so every request builds a new presenter; the fragment
     * requests one per onCreate.
     */
    @Provides
    FacilitiesPresenter providesFacilitiesPresenter(@Named("Application") final Context context,
                                                    DataProvider dataProvider,
                                                    DataStore store,
                                                    SessionStore sessionStore) {
        return new FacilitiesPresenter(context, floor, building, dataProvider, store, sessionStore);
    }
}
