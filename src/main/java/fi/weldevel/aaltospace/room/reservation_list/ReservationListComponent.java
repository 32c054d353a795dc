/*
 * Dagger subcomponent, scoped to one fragment, that installs ReservationListModule and fills a
 * ReservationListFragment's injected fields.
 */
package fi.weldevel.aaltospace.room.reservation_list;

import dagger.Subcomponent;

import fi.weldevel.aaltospace.di.scopes.FragmentScope;

@FragmentScope
@Subcomponent(modules = ReservationListModule.class)
public interface ReservationListComponent {
    ReservationListFragment inject(ReservationListFragment reservationListFragment);
}
