package fi.weldevel.aaltospace.di.components;

import dagger.Subcomponent;

import fi.weldevel.aaltospace.MainActivity;
import fi.weldevel.aaltospace.buildings.BuildingsComponent;
import fi.weldevel.aaltospace.buildings.BuildingsModule;
import fi.weldevel.aaltospace.di.modules.MainModule;
import fi.weldevel.aaltospace.di.scopes.ActivityScope;
import fi.weldevel.aaltospace.map.MapComponent;
import fi.weldevel.aaltospace.map.MapModule;

/**
 * Lives as long as one MainActivity; its fragments get their subcomponents through plus().
 */
@ActivityScope
@Subcomponent(modules = MainModule.class)
public interface MainComponent {
    MainActivity inject(MainActivity mainActivity);

    BuildingsComponent plus(BuildingsModule module);

    MapComponent plus(MapModule module);
}
