/*
 * Holds the state of one facility's screen: starting from a base facility and an optional search
 * query, it loads the full facility with its reservations and reloads it whenever the provider
 * signals a refresh for the same space id. Every load passes through onFacility, which updates
 * State and then computes availability into a separate LiveData. It also follows reservation
 * changes in the store and aircon confirmation broadcasts, and it handles favoriting, rating and
 * aircon changes, reporting outcomes as one-shot ConsumableValue events. The init block registers
 * a listener, a receiver and a subscription, and onCleared releases each of them.
 */
package fi.weldevel.aaltospace.room.facility

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.core.util.Pair
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import fi.weldevel.aaltospace.DataProvider
import fi.weldevel.aaltospace.FavoritesProvider
import fi.weldevel.aaltospace.SpaceApplication
import fi.weldevel.aaltospace.api.FavoriteHandler
import fi.weldevel.aaltospace.api.IRealService
import fi.weldevel.aaltospace.api.RatingBody
import fi.weldevel.aaltospace.api.TemperaturePayload
import fi.weldevel.aaltospace.find_space.SearchQuery
import fi.weldevel.aaltospace.models.BaseFacility
import fi.weldevel.aaltospace.models.BuildingAndHours
import fi.weldevel.aaltospace.models.DataStore
import fi.weldevel.aaltospace.models.Facility
import fi.weldevel.aaltospace.models.FacilityAvailability
import fi.weldevel.aaltospace.models.IdentityWithDetails
import fi.weldevel.aaltospace.models.Reservation
import fi.weldevel.aaltospace.utils.ConsumableValue
import fi.weldevel.aaltospace.utils.RxUtils
import fi.weldevel.aaltospace.utils.uiThread

import javax.inject.Inject

import org.joda.time.DateTime

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1

import timber.log.Timber

class FacilityViewModel(baseFacility: BaseFacility, query: SearchQuery?) : ViewModel(), DataStore.ReservationChangedListener  {

    @Inject lateinit var service: IRealService
    @Inject lateinit var provider: DataProvider
    @Inject lateinit var store: DataStore
    @Inject lateinit var favoritesProvider: FavoritesProvider
    @Inject lateinit var localBroadcastManager: LocalBroadcastManager

    /**
     * Created on first access, which is the first currentState read in init, and seeded with the
     * identity, base facility and query.
     */
    private val _state by lazy {
        MutableLiveData<State>(State(baseFacility = baseFacility, query = query, identity = SpaceApplication.getIdentity()!!))
    }

    private val _errors = MutableLiveData<ConsumableValue<LoadingError>>()

    internal val _availabilityLiveData = MutableLiveData<FacilityAvailability>()

    /**
     * Used for reporting result. For example: acknowledge rating or an new aircon temperature has been set.
     */
    private val _resultIndication = MutableLiveData<ConsumableValue<OperationResult>>()
    val resultIndication: LiveData<ConsumableValue<OperationResult>> = _resultIndication

    val state: LiveData<State> = _state
    val errors: LiveData<ConsumableValue<LoadingError>> = _errors

    /**
     * Shared by the initial load, refresh reloads and the post-rating reload. It stores the
     * facility before calling refreshLiveData, because that method returns early while facility is
     * null.
     */
    private val onFacility = Action1<Pair<Facility, List<Reservation>>> { response ->
        if (response != null) {
            val facility = response.first!!
            val reservations = response.second!!.requireNoNulls()
            _state.value = currentState.copy(facility = facility, reservations = reservations, showAirConControls = showAirConControls(facility))
            refreshLiveData()
        }
    }

    /**
     * Listens for local broadcasts with the action "aircon-confirmation"; a missing "success"
     * extra counts as a failure.
     */
    private val airconConfirmationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            val success = intent.getBooleanExtra("success", false)
            indicateResult(if (success) OperationResult.AirconSuccess else OperationResult.AirconFailure)
        }
    }

    /**
     * Kept so that onCleared can stop refresh-triggered reloads.
     */
    private val facilityUpdatesSubscription: Subscription

    init {
        // Must run first, because the lateinit fields used below would otherwise throw when read.
        SpaceApplication.getAppComponent().inject(this)

        localBroadcastManager.registerReceiver(airconConfirmationReceiver, IntentFilter("aircon-confirmation"))

        // Sets the initial value before the listener is registered; later changes arrive through
        // onReservationChanged.
        _state.value = currentState.copy(makeRoomForReservationSheet = store.hasReservations())
        store.addReservationChangedListener(this)

        // One-off initial load; a failure is wrapped as a consumable error so the UI handles it
        // once.
        getFacility()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(onFacility, Action1<Throwable> { throwable ->
                Timber.e(throwable, "Failed to load facility")
                _errors.value = ConsumableValue(LoadingError(throwable))
            })

        // The refresh subject emits space ids, and only ids that match this facility trigger a
        // reload.
        facilityUpdatesSubscription = provider.refreshSubject()
            .filter { spaceId -> spaceId == baseFacility.spaceId }
            .flatMap { getFacility() }
            .compose(RxUtils.applySchedulers())
            .subscribe(onFacility, RxUtils.error("FacilityViewModel"))
    }

    override fun onCleared() {
        store.removeReservationChangedListener(this)
        localBroadcastManager.unregisterReceiver(airconConfirmationReceiver)
        facilityUpdatesSubscription.unsubscribe()
        super.onCleared()
    }

    /**
     * Non-null, because _state is created with a value.
     */
    private val currentState: State get() = _state.value!!

    /**
     * The window starts at the query's start time or, without a query, at the current time.
     */
    private fun getFacility(): Observable<Pair<Facility, List<Reservation>>>
        = provider.getFacilityReservations(currentState.baseFacility.buildingCode, currentState.baseFacility.spaceId, getStart(currentState))

    private fun refreshLiveData() {
        val state = currentState
        val facility = state.facility ?: return
        val start = getStart(state)
        val searchQuery = state.query
        val buildingAndFacility = provider.getBuildingAndReservableHours(state.baseFacility.buildingCode, start, 3)
        buildingAndFacility.compose(RxUtils.applySchedulers()).subscribe(Action1<BuildingAndHours> { buildingAndHours ->
                val reservableHours = buildingAndHours.getReservableHoursForDate(start)
                // If the date has reservable hours and start falls outside them, the facility is
                // closed at start, even with a query. If the hours are null, the check is skipped.
                // Otherwise a query gives the availability at its start time, stamped with the
                // query's time.
                val availability = when {
                    reservableHours != null && !reservableHours.contains(start) -> FacilityAvailability.closed(start)
                    searchQuery != null -> facility.availabilityAtStartTime.copy(time = searchQuery.startTime)
                    else -> facility.availability
                }
            // postValue works from any thread, whichever scheduler delivers the result.
            _availabilityLiveData.postValue(availability)
        }, RxUtils.error("FacilityViewModel")
        )
    }

    /**
     * For example, a query starting at 14:00 gives 14:00, and no query or a null start time gives
     * DateTime.now().
     */
    private fun getStart(state: State): DateTime {
        val start = state.query?.startTime
        if (start != null) { return start }
        return DateTime.now()
    }

    /**
     * Does nothing until the facility has loaded. A non-null identity from the handler replaces
     * the one in state, and a null identity leaves it unchanged.
     */
    fun favorite(favorite: Boolean) {
        val facility = currentState.facility ?: return
        val context = SpaceApplication.getContext()
        val favoriteHandler = FavoriteHandler(context, service, favoritesProvider)
        val favoriteAction = favoriteHandler.favorite(facility, favorite)
        favoriteAction.subscribe(Action1<IdentityWithDetails?> { identity -> if (identity != null) { _state.value = currentState.copy(identity = identity)} }, Action1<Throwable> { throwable -> Timber.e(throwable, "Failed to change favorite") })
    }

    private fun indicateResult(operationResult: OperationResult) {
        Timber.d("Hello, will indicate result: $operationResult")
        _resultIndication.value = ConsumableValue(operationResult)
    }

    fun ratingChanged(newRating: Float) {
        val state = currentState
        // toInt truncates, so a rating of 3.9 is sent as 3. RatingSuccess is reported only after
        // both the rating call and the reload succeed; a failure in either reports RatingFailure.
        service.rateFacility(state.baseFacility.buildingCode, state.baseFacility.spaceId, RatingBody(newRating.toInt()))
            .flatMap { getFacility() }
            .compose(RxUtils.applySchedulers())
            .subscribe(
                Action1 {
                    indicateResult(OperationResult.RatingSuccess)
                    onFacility.call(it)
                }, Action1 {
                    indicateResult(OperationResult.RatingFailure)
                    RxUtils.error("FacilityViewModel").call(it)
                }
            )
    }

    /**
     * Only a failed request is reported here; the outcome of the change itself arrives through
     * airconConfirmationReceiver.
     */
    fun changeAirconValues(temperatureValue: Int, ventilationValue: Int) {
        val facility = currentState.facility ?: return
        service.setTemperature(facility.buildingCode, facility.spaceId, TemperaturePayload(temperatureValue, ventilationValue))
            .compose(RxUtils.applySchedulers())
            .subscribe(RxUtils.noop(), Action1<Throwable> { indicateResult(OperationResult.AirconFailure) })
    }

    /**
     * Should controls be shown: the facility is adjustable and the user has an ongoing reservation for it.
     */
    private fun showAirConControls(facility: Facility?): Boolean {
        if (facility == null) {
            return false
        }
        val facilityId = facility.spaceId
        val facilityBuildingCode = facility.buildingCode

        // The controls need an adjustable facility and an ongoing reservation with the same
        // building code and space id.
        if (facility.adjustable) {
            for (r in store.reservations) {
                if (r.buildingId == facilityBuildingCode && r.spaceId == facilityId && r.isOngoing()) { return true }
            }
        }
        return false
    }

    /**
     * The state is recomputed from the store whatever the event is, and uiThread is used because
     * LiveData.value must be set on the main thread.
     */
    override fun onReservationChanged(event: DataStore.ReservationChangeEvent?, reservation: Reservation?) {
        uiThread {
            _state.value = currentState.copy(makeRoomForReservationSheet = store.hasReservations(), showAirConControls = showAirConControls(currentState.facility))
        }
    }

    /**
     * Supplies the constructor arguments that ViewModelProvider cannot provide. It returns a
     * FacilityViewModel whatever modelClass is requested.
     */
    class FacilityViewModelFactory(private val baseFacility: BaseFacility, private val query: SearchQuery?) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return FacilityViewModel(baseFacility, query) as T
        }
    }
}
