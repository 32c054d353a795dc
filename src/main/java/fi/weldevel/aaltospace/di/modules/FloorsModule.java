/*
 * A Dagger module that builds the FloorsPresenter for one Building. The building is fixed when the
 * module is constructed. The application Context, DataProvider and SessionStore come from the
 * graph when the presenter is requested.
 */
package fi.weldevel.aaltospace.di.modules;

import android.content.Context;

import dagger.Provides;

import fi.weldevel.aaltospace.DataProvider;
import fi.weldevel.aaltospace.di.scopes.FragmentScope;
import fi.weldevel.aaltospace.floors.FloorsPresenter;
import fi.weldevel.aaltospace.models.Building;
import fi.weldevel.aaltospace.utils.SessionStore;

import javax.inject.Named;

@dagger.Module
public class FloorsModule {

    private static final String TAG = FloorsModule.class.getCanonicalName();

    /**
     * Set once in the constructor and passed to every presenter this module creates.
     */
    private final Building building;

    public FloorsModule(Building building) {
        this.building = building;
    }

    @Provides
    @FragmentScope
    FloorsPresenter providesFloorsPresenter(@Named("Application") Context context,
                                            DataProvider dataProvider,
                                            SessionStore sessionStore) {
        return new FloorsPresenter(
                context,
                building,
                dataProvider,
                sessionStore);
    }

}
