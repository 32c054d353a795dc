/*
 * Dagger module that builds a ReservationListPresenter from four dependencies supplied by the
 * parent component; the fragment's subcomponent installs it.
 */
package fi.weldevel.aaltospace.room.reservation_list;

import dagger.Module;
import dagger.Provides;

import fi.weldevel.aaltospace.DataProvider;
import fi.weldevel.aaltospace.api.IRealService;
import fi.weldevel.aaltospace.models.DataStore;
import fi.weldevel.aaltospace.utils.SessionStore;

@Module
public class ReservationListModule {

    /**
     * Unscoped, so each injection gets a newly constructed presenter.
     */
    @Provides
    ReservationListPresenter providesPresenter(
            DataProvider provider,
            IRealService service,
            DataStore dataStore,
            SessionStore sessionStore) {

        return new ReservationListPresenter(provider, service, dataStore, sessionStore);
    }
}
