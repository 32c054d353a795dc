/*
 * Keeps the state of the find-space search form. On construction it combines the building list
 * with the current identity, builds a default query from them and publishes it as LiveData. Each
 * setter reads the latest published state, or a blank default before any has arrived, and copies
 * it with one field changed. It then posts the copy back as no longer initial. getQuery hands out
 * the current query with a past start moved to now, and onCleared releases the data subscription.
 */
package fi.weldevel.aaltospace.find_space

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import fi.weldevel.aaltospace.DataProvider
import fi.weldevel.aaltospace.R
import fi.weldevel.aaltospace.models.Building
import fi.weldevel.aaltospace.models.FacilityFeature
import fi.weldevel.aaltospace.models.FacilityUsageType
import fi.weldevel.aaltospace.models.Identity
import fi.weldevel.aaltospace.utils.ErrorLogger
import fi.weldevel.aaltospace.utils.RxUtils
import fi.weldevel.aaltospace.utils.SessionStore
import fi.weldevel.aaltospace.utils.isRoughlyNow

import org.joda.time.DateTime

import rx.Observable
import rx.Subscription

class FindSpaceViewModel(
    val provider: DataProvider,
    val sessionStore: SessionStore
): ViewModel() {
    private val mutableState = MutableLiveData<FindSpaceViewState>()
    val state: LiveData<FindSpaceViewState> get() = mutableState

    private val snackbarMessagesLiveData = MutableLiveData<Int>()
    val snackbarMessages: LiveData<Int> get() = snackbarMessagesLiveData

    /**
     * Cached so clearFilters can restore the building ids; while still null, clearFilters uses an
     * empty list.
     */
    private var buildings: List<Building>? = null

    private var subscription: Subscription? = null

    init {
        val buildingsObs = provider.buildings
        val identityObs = provider.getIdentities(false).map { it.current }

        // Emits a pair once both sources have emitted and again whenever either one does; distinct
        // drops any pair equal to one already emitted.
        val composite = Observable.combineLatest(buildingsObs, identityObs, { b, i -> b to i })
            .distinct()
            .compose(RxUtils.applySchedulers())

        subscription = composite.subscribe({
            buildings = it.first
            // Each new pair replaces the whole state, so filters the user has already edited are
            // reset to defaults.
            mutableState.postValue(initial(it.first, it.second.identity))
            // The flag is saved before posting, so the snackbar message appears only while the
            // store still reports the button as unseen.
            if (!sessionStore.hasSeenFindButton()) {
                sessionStore.setHasSeenFindButton(true)
                snackbarMessagesLiveData.postValue(R.string.new_find_button_message)
            }
        }, {
            // After an error the stream ends and no state is posted from it, so setters keep
            // working on the blank default.
            ErrorLogger.log("FindSpaceViewModel", "Error while loading buildings", it)
        })
    }

    override fun onCleared() {
        subscription?.unsubscribe()
        super.onCleared()
    }

    fun getQuery(): SearchQuery {
        return state.value.initialOrCurrent().query.run {
            // A start that is roughly now or already past becomes the current instant; a future
            // start is returned unchanged.
            if (startTime.isRoughlyNow()) copy(startTime = DateTime.now())
            else if (startTime.isBeforeNow) copy(startTime = DateTime.now())
            else this
        }
    }

    private fun initial(buildings: List<Building>, identity: Identity): FindSpaceViewState {
        return FindSpaceViewState.initial(
            query = SearchQuery.withBuildings(buildings),
            identity = identity
        ).let {
            // The capacity is replaced after construction, so the identity's default wins over
            // whatever SearchQuery.withBuildings set.
            it.copy(query = it.query.copy(capacity = identity.defaultCapacity))
        }
    }

    private fun update(current: FindSpaceViewState) {
        // postValue delivers asynchronously, so state.value shows this copy only after the main
        // thread applies it.
        mutableState.postValue(current.copy(initial = false))
    }

    fun setStartsToday() {
        val startsAt = state.value.initialOrCurrent().query.startTime
        // Keeps the hour and minute but moves the date: a start at 14:30 on any day becomes 14:30
        // today, with seconds taken from now.
        updateStarts(DateTime.now().withHourOfDay(startsAt.hourOfDay).withMinuteOfHour(startsAt.minuteOfHour))
    }

    fun setStartsTomorrow() {
        val startsAt = state.value.initialOrCurrent().query.startTime
        updateStarts(DateTime.now().plusDays(1).withHourOfDay(startsAt.hourOfDay).withMinuteOfHour(startsAt.minuteOfHour))
    }

    fun updateStarts(starts: DateTime) {
        state.value.initialOrCurrent().run {
            update(copy(query = query.copy(startTime = starts)))
        }
    }

    fun updateStarts(year: Int, month: Int, day: Int) {
        val startsAt = state.value.initialOrCurrent().query.startTime
        // Joda counts months 1 to 12, and withDayOfMonth throws if the day does not exist in that
        // month.
        val updated = startsAt.withYear(year).withMonthOfYear(month).withDayOfMonth(day)
        updateStarts(updated)
    }

    fun updateDuration(duration: Int) {
        state.value.initialOrCurrent().run {
            update(copy(query = query.updateDuration(duration)))
        }
    }

    fun updateType(type: FacilityUsageType, added: Boolean) {
        state.value.initialOrCurrent().run {
            update(copy(query = query.updateTypes(type, added)))
        }
    }

    fun updateFeature(feature: FacilityFeature, added: Boolean) {
        state.value.initialOrCurrent().run {
            update(copy(query = query.updateFeatures(feature, added)))
        }
    }

    fun updatePeople(count: Int) {
        state.value.initialOrCurrent().run {
            // An unchanged count posts nothing, so the state also keeps its initial flag.
            if (query.capacity != count) update(copy(query = query.updateCapacity(count)))
        }
    }

    /**
     * Null is accepted and clears the current field.
     */
    fun setField(field: FilterField?) {
        state.value.initialOrCurrent().let {
            update(it.copy(currentField = field))
        }
    }

    fun clearFilters() {
        state.value.initialOrCurrent().let {
            // Nothing is reset until an identity is known; otherwise the query is rebuilt with its
            // default capacity and all cached buildings, while the current field and time range
            // are kept.
            it.identity?.let { identity ->
                update(it.copy(query = SearchQuery(capacity = identity.defaultCapacity).setBuildingIds(buildings?: emptyList())))
            }
        }
    }
}

/**
 * Before the first value is posted, callers get a default state instead of null.
 */
private fun FindSpaceViewState?.initialOrCurrent(): FindSpaceViewState {
    return this ?: FindSpaceViewState()
}
