/*
 * Dagger subcomponent, scoped to one fragment, that uses FloorsModule to inject the members of a
 * FloorsFragment.
 */
package fi.weldevel.aaltospace.floors;

import dagger.Subcomponent;

import fi.weldevel.aaltospace.di.modules.FloorsModule;
import fi.weldevel.aaltospace.di.scopes.FragmentScope;

@FragmentScope
@Subcomponent(modules = {FloorsModule.class})
public interface FloorsComponent {
    FloorsFragment inject(FloorsFragment floorsFragment);
}
