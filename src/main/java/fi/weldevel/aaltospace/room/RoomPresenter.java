/*
 * Drives the details screen for one facility. It loads the facility and its reservations through
 * DataProvider, pushes them to an attached RoomView, and publishes the facility's availability at
 * the chosen start time through LiveData. It reloads the facility after DataStore reservation
 * changes, refresh events for the same space and submitted ratings. It also turns local broadcasts
 * about failed reservations and air-conditioning controls into view updates. The facility field
 * stays null until the first load arrives, and availability is computed only after that.
 */
package fi.weldevel.aaltospace.room;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.util.Pair;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import fi.weldevel.aaltospace.DataProvider;
import fi.weldevel.aaltospace.FavoritesProvider;
import fi.weldevel.aaltospace.ReductorPresenter;
import fi.weldevel.aaltospace.SpaceApplication;
import fi.weldevel.aaltospace.api.FavoriteHandler;
import fi.weldevel.aaltospace.api.IRealService;
import fi.weldevel.aaltospace.api.RatingBody;
import fi.weldevel.aaltospace.find_space.SearchQuery;
import fi.weldevel.aaltospace.models.BaseFacility;
import fi.weldevel.aaltospace.models.DataStore;
import fi.weldevel.aaltospace.models.Facility;
import fi.weldevel.aaltospace.models.FacilityAvailability;
import fi.weldevel.aaltospace.models.Identity;
import fi.weldevel.aaltospace.models.Range;
import fi.weldevel.aaltospace.models.Reservation;
import fi.weldevel.aaltospace.utils.AirconRequestFailedException;
import fi.weldevel.aaltospace.utils.FailedToLoadFacilityError;
import fi.weldevel.aaltospace.utils.ReservationFailedException;
import fi.weldevel.aaltospace.utils.RxUtils;

import java.util.List;

import org.joda.time.DateTime;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;

public class RoomPresenter extends ReductorPresenter<RoomView> implements DataStore.ReservationChangedListener {
  private final static String TAG = RoomPresenter.class.getName();

  private final BaseFacility baseFacility;
  private final IRealService service;
  private final DataStore dataStore;
  private final LocalBroadcastManager localBroadcastManager;

  private final DataProvider provider;
  /**
   * Holds the latest loaded facility; baseFacility only supplies the building code and space id
   * used to load it.
   */
  private Facility facility;

  /**
   * The reservation length added to the search query when the future reservation button is
   * pressed.
   */
  private final int duration = 60;
  private final int persons = 1;
  private Subscription updateSubscription;

  /**
   * Makes the low-rating prompt appear at most once per presenter.
   */
  private boolean askedForFeedback = false;
  /**
   * Set from each loaded facility and at once on a local rating change, then pushed to the view in
   * onFacility.
   */
  private int userRating = 0;

  private final MutableLiveData<FacilityAvailability> availabilityLiveData = new MutableLiveData<>();
  private BroadcastReceiver reservationConfirmationReceiver;
  private BroadcastReceiver airconConfirmationReceiver;
  private BroadcastReceiver airconToggleReceiver;
  private final boolean closeOnNav;
  private final SearchQuery query;
  private final FavoritesProvider favoritesProvider;

  public RoomPresenter(Context context, BaseFacility baseFacility,
      SearchQuery query, DataStore dataStore, IRealService service,
      LocalBroadcastManager localBroadcastManager, DataProvider provider, boolean closeOnNav,
      FavoritesProvider favoritesProvider) {
    super(context);

    this.baseFacility = baseFacility;
    this.dataStore = dataStore;
    this.service = service;
    this.localBroadcastManager = localBroadcastManager;
    // Registered once, here, and removed in detachView, so reservation callbacks stop after the
    // first detach.
    dataStore.addReservationChangedListener(this);
    this.provider = provider;
    this.closeOnNav = closeOnNav;
    this.query = query;
    this.favoritesProvider = favoritesProvider;
    // initReceivers creates the receiver objects that initListeners registers, so this order is
    // required; if reversed, registerReceiver would be given null receivers.
    initReceivers();
    initListeners();
  }

  /**
   * With a search query the screen shows the room at the queried time; without one it uses the
   * current time.
   */
  private DateTime getStart() {
    if (query != null) {
      return query.getStartTime();
    } else {
      return DateTime.now();
    }
  }

  private void refreshLiveData() {
    DateTime start = getStart();
    // Loads the building's reservable hours and takes the range for the start date to decide
    // whether the facility counts as open then.
    provider.getBuildingAndReservableHours(baseFacility.getBuildingCode(), start, 3)
        .compose(RxUtils.applySchedulers()).subscribe(buildingAndHours -> {
          Range reservableHours = buildingAndHours.getReservableHoursForDate(start);
          FacilityAvailability availability;
          // Outside the building's reservable hours the facility counts as closed
          if (reservableHours == null || reservableHours.contains(start)) {
            if (query != null) {
              FacilityAvailability availabilityAtStartTime = facility.getAvailabilityAtStartTime();
              // Keeps the type and seats of the availability at the query's start time but stamps
              // them with the query start time.
              availability = availabilityAtStartTime.copy(
                  availabilityAtStartTime.getType(),
                  availabilityAtStartTime.getSeats(),
                  query.getStartTime()
              );
            } else {
              availability = facility.getAvailability();
            }
          } else {
            availability = FacilityAvailability.Companion.closed(start);
          }
          // postValue works from any thread; if several posts arrive before the main thread runs,
          // observers see only the latest.
          availabilityLiveData.postValue(availability);
        });
  }

  LiveData<FacilityAvailability> getAvailability() {
    return availabilityLiveData;
  }

  private void initReceivers() {
    provider.refreshSubject()
        .filter(spaceId -> spaceId.equals(facility.getSpaceId()))
        .flatMap(spaceId -> getFacility())
        .compose(RxUtils.applySchedulers())
        .subscribe(onFacility(), RxUtils.error(TAG));

    reservationConfirmationReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        ifViewAttached(v -> {
              // The failure text comes from the broadcast's "error_message" extra, and the
              // air-conditioning controls are hidden as well.
              v.showError(new ReservationFailedException(intent.getStringExtra("error_message")), false);
              v.showAirconControls(false);
            }
        );
      }
    };

    airconConfirmationReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        ifViewAttached(v ->
            v.showError(new AirconRequestFailedException(), false));
      }
    };

    airconToggleReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        ifViewAttached(v -> {
          // One receiver handles both the show and hide actions; a null or any other action
          // changes nothing.
          if (intent.getAction() != null)
            switch (intent.getAction()) {
              case "aircon-controls-show":
                v.showAirconControls(true);
                break;
              case "aircon-controls-hide":
                v.showAirconControls(false);
                break;
            }
        });
      }
    };
  }

  private void initListeners() {
    localBroadcastManager.registerReceiver(reservationConfirmationReceiver,
        new IntentFilter("reservation-confirmation"));
    localBroadcastManager.registerReceiver(airconConfirmationReceiver,
        new IntentFilter("aircon-confirmation"));
    // The same receiver is registered twice, once for each action, because each filter here names
    // a single action.
    localBroadcastManager.registerReceiver(airconToggleReceiver,
        new IntentFilter("aircon-controls-show"));
    localBroadcastManager.registerReceiver(airconToggleReceiver,
        new IntentFilter("aircon-controls-hide"));
  }

  @Override
  public void detachView(boolean retainInstance) {
    super.detachView(retainInstance);

    dataStore.removeReservationChangedListener(this);
    if (updateSubscription != null && !updateSubscription.isUnsubscribed()) {
      updateSubscription.unsubscribe();
      updateSubscription = null;
    }
  }

  void fetchRoom() {
    // Load errors reach the user as a FailedToLoadFacilityError only when a view is attached;
    // otherwise they are dropped.
    getFacility()
        .subscribe(
            onFacility(),
            e -> ifViewAttached(
                v -> v.showError(new FailedToLoadFacilityError(), false))
        );
  }

  Observable<Pair<Facility, List<Reservation>>> getFacility() {
    return provider.getFacilityReservations(baseFacility.getBuildingCode(), baseFacility.getSpaceId(), getStart())
        .doOnNext(pair -> userRating = pair.first.getUserRating());
  }

  private Action1<Pair<Facility, List<Reservation>>> onFacility() {
    return pair -> {
      // Stored before the view check, so later actions such as opening the map use the loaded
      // facility even when no view was attached.
      facility = pair.first;

      ifViewAttached(v -> {
        facility = pair.first;

        Identity identity = SpaceApplication.getIdentityIfSet(getContext());

        v.setData(facility);


        v.withServiceLevelSpec(
            facility,
            provider.findFacilityBuilding(facility.getBuildingCode()),
            identity != null ? facility.getServiceLevelSpec(identity) : null
        );
        v.onFacilityReservations(pair.second);
        v.setUserRating(userRating);
        refreshLiveData();
        // Reported as ongoing when the user has either an ongoing or a future reservation.
        v.reservationOngoing(dataStore.hasOngoingReservation() || dataStore.hasFutureReservation());
      });
    };
  }

  void onRatingChanged(float rating) {
    // The cast truncates, but the low-rating check uses the raw value. A rating of 2.5 is stored
    // and sent as 2 and triggers the prompt; 3.0 is sent as 3 and does not.
    int roundedRating = (int) rating;
    userRating = roundedRating;
    if (rating < 3) {
      handleLowRating();
    }
    service.rateFacility(baseFacility.getBuildingCode(), baseFacility.getSpaceId(), new RatingBody(roundedRating))
        .compose(RxUtils.applySchedulers())
        .subscribe(v -> fetchRoom(), RxUtils.error(TAG));
  }

  private void handleLowRating() {
    ifViewAttached(v -> {
      // The flag is set only while a view is attached, so a low rating given with no view leaves
      // the prompt for a later rating.
      if (!askedForFeedback) {
        v.onLowRating(baseFacility);
        askedForFeedback = true;
      }
    });
  }

  public boolean hasReservations() {
    return dataStore.hasReservations();
  }

  public boolean hasOngoingReservation() {
    return dataStore.hasOngoingReservation();
  }

  public boolean ongoingReservationInCurrentRoom() {
    return dataStore.reservationOngoingInSpaceId(baseFacility.getSpaceId());
  }

  @Override
  public void onReservationChanged(DataStore.ReservationChangeEvent event, Reservation reservation) {
    ifViewAttached(v -> {
      // The view first gets a provisional state from the event alone: ADD means true and any other
      // event false. After the reload this is replaced by dataStore.hasActiveReservations(), which
      // also overrides the value onFacility set. A failed reload is ignored, so the provisional
      // state stays.
      v.reservationOngoing(event == DataStore.ReservationChangeEvent.ADD);
      getFacility().subscribe(pair -> {
        onFacility().call(pair);
        v.reservationOngoing(dataStore.hasActiveReservations());
      }, e -> {
      });
    });
  }

  public void onOpenMapButtonClicked(Context context) {
    Intent openMap = new Intent("open-map");
    // Sends the last loaded facility. pop-fragment carries closeOnNav, and routing is not started.
    openMap.putExtra("facility", facility);
    openMap.putExtra("pop-fragment", closeOnNav);
    openMap.putExtra("start-routing", false);
    LocalBroadcastManager.getInstance(context).sendBroadcast(openMap);
  }

  public void onFutureReservationButtonClicked() {
    ifViewAttached(v -> {
      Facility fac = facility;
      SearchQuery reservationQuery = null;
      if (query != null) {
        // The forwarded query is rewritten to one person and the 60-minute duration; without a
        // query the view receives null.
        reservationQuery = query.updateCapacity(1).updateDuration(duration);
      }
      v.onFutureReservationButtonClick(fac, reservationQuery);
    });
  }

  void favorite(Context context, Facility facility, boolean on) {
    // The result is ignored, and failures are passed to RxUtils.error.
    new FavoriteHandler(context, service, favoritesProvider).favorite(facility, on)
        .subscribe(RxUtils.noop(), RxUtils.error(TAG));
  }
}
