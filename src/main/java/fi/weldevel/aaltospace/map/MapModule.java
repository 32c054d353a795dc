/*
 * Dagger module for the fragment-scoped map subcomponent. It supplies the presenter, the map SDK
 * client and the Mapbox icon factory. FragmentScope lets the subcomponent keep one instance of
 * each per scope.
 */
package fi.weldevel.aaltospace.map;

import android.content.Context;

import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.fenrelio.sdk.common.FenrelioClient;

import dagger.Provides;

import fi.weldevel.aaltospace.DataProvider;
import fi.weldevel.aaltospace.di.scopes.FragmentScope;
import fi.weldevel.aaltospace.models.DataStore;
import fi.weldevel.aaltospace.utils.FeatureProvider;

import javax.inject.Named;

@dagger.Module
public class MapModule {
    @Provides
    @FragmentScope
    FenrelioMapPresenter providesPresenter(@Named("Application") Context context, DataStore data,
                                            FeatureProvider featureProvider, DataProvider dataProvider) {
        // Built by hand from the four injected dependencies, so any new constructor argument has
        // to be added to this method's parameters too.
        return new FenrelioMapPresenter(context, data, featureProvider, dataProvider);
    }

    /**
     * Hands out whatever FenrelioClient.getInstance() returns. A null there fails at the
     * factory's null check instead of being injected.
     */
    @Provides
    @FragmentScope
    FenrelioClient providesFenrelioClient() {
        return FenrelioClient.getInstance();
    }

    @Provides
    @FragmentScope
    IconFactory providesIconFactory(@Named("Application") Context context) {
        // Uses the context qualified as "Application", so the icon factory does not hold an
        // activity context.
        return IconFactory.getInstance(context);
    }
}
