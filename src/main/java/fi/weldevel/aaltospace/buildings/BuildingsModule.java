/*
 * Declares no bindings, so BuildingsComponent draws its dependencies from the rest of the graph.
 */
package fi.weldevel.aaltospace.buildings;

import dagger.Module;

@Module
public class BuildingsModule {

}
