/*
 * Dagger subcomponent in fragment scope that fills a BuildingsFragment's injected fields and
 * returns that same fragment.
 */
package fi.weldevel.aaltospace.buildings;

import dagger.Subcomponent;

import fi.weldevel.aaltospace.di.scopes.FragmentScope;

@FragmentScope
@Subcomponent(modules = BuildingsModule.class)
public interface BuildingsComponent {

    BuildingsFragment inject(BuildingsFragment fragment);

}
