/*
 * Fragment-scoped Dagger subcomponent that uses FacilitiesModule to fill a FacilitiesFragment's
 * injected fields.
 */
package fi.weldevel.aaltospace.facilities;

import dagger.Subcomponent;

import fi.weldevel.aaltospace.di.scopes.FragmentScope;

@FragmentScope
@Subcomponent(modules = {FacilitiesModule.class})
public interface FacilitiesComponent {
    FacilitiesFragment inject(FacilitiesFragment fragment);
}
