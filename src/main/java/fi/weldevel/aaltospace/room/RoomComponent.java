/*
 * Dagger subcomponent with a per-fragment scope that uses RoomModule's bindings to fill a
 * RoomFragment's injected fields.
 */
package fi.weldevel.aaltospace.room;

import dagger.Subcomponent;

import fi.weldevel.aaltospace.di.scopes.FragmentScope;

@Subcomponent(modules = {RoomModule.class})
@FragmentScope
public interface RoomComponent {

    RoomFragment inject(RoomFragment roomFragment);
}
