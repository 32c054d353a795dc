/*
 * Supplies a RoomPresenter to the dependency graph. It combines three values fixed for each room
 * screen (the facility, whether to close on navigation, and an optional search query) with
 * services the graph injects. Each call of the provides method builds a new presenter.
 */
package fi.weldevel.aaltospace.room;

import android.content.Context;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import dagger.Provides;

import fi.weldevel.aaltospace.DataProvider;
import fi.weldevel.aaltospace.FavoritesProvider;
import fi.weldevel.aaltospace.api.IRealService;
import fi.weldevel.aaltospace.find_space.SearchQuery;
import fi.weldevel.aaltospace.models.BaseFacility;
import fi.weldevel.aaltospace.models.DataStore;

import javax.inject.Named;

@dagger.Module
public class RoomModule {
  private final BaseFacility facility;
  private final boolean closeOnNavigation;
  private final SearchQuery query;

  public RoomModule(BaseFacility facility, boolean closeOnNavigation, SearchQuery query) {
    this.facility = facility;
    this.closeOnNavigation = closeOnNavigation;
    this.query = query;
  }

  /**
   * The context must be the one qualified as "Application". The query may be null, and the
   * presenter then uses the current time as the start.
   */
  @Provides
  RoomPresenter providesRoomPresenter(@Named("Application") Context context, DataStore dataStore, IRealService service,
      LocalBroadcastManager localBroadcastManager, DataProvider provider, FavoritesProvider favoritesProvider) {
    return new RoomPresenter(context, facility, query, dataStore, service, localBroadcastManager, provider,
        closeOnNavigation, favoritesProvider);
  }
}
