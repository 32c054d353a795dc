/*
 * Fragment-scoped Dagger subcomponent built from MapModule. Each inject method fills the given
 * object's injectable members and returns that same object.
 */
package fi.weldevel.aaltospace.map;

import dagger.Subcomponent;

import fi.weldevel.aaltospace.di.scopes.FragmentScope;
import fi.weldevel.aaltospace.utils.FeatureProvider;
import fi.weldevel.aaltospace.utils.LocationChecker;

@Subcomponent(modules = MapModule.class)
@FragmentScope
public interface MapComponent {
    FenrelioMapFragment inject(FenrelioMapFragment fragment);
    FeatureProvider inject(FeatureProvider provider);
    LocationChecker inject(LocationChecker checker);
}
