/*
 * Drives the reservation screen by merging three things into one immutable ViewProperties: the
 * user's identity and reservations, the building's reservable hours and the space's reservations.
 * The init block subscribes to the three provider streams and merges each combined emission into
 * the current state through withData and stateAndError; a refresh for this space fetches its
 * reservations again. The user's actions (calendar times, day changes, the part-day toggle) each
 * build a new ViewProperties by copying. Each is passed through stateAndError, and the state and
 * any message are then posted together. makeReservation chooses a payload, and the reply either
 * completes a free reservation or starts payment.
 */
package fi.weldevel.aaltospace.room.future_reservation

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import fi.weldevel.aaltospace.DataProvider
import fi.weldevel.aaltospace.R
import fi.weldevel.aaltospace.models.BaseFacility
import fi.weldevel.aaltospace.models.BuildingAndHours
import fi.weldevel.aaltospace.models.DataStore
import fi.weldevel.aaltospace.models.Facility
import fi.weldevel.aaltospace.models.FacilityUsageType
import fi.weldevel.aaltospace.models.FullDayReservationPayload
import fi.weldevel.aaltospace.models.IdentityWithDetails
import fi.weldevel.aaltospace.models.Range
import fi.weldevel.aaltospace.models.Reservation
import fi.weldevel.aaltospace.models.ReservationPayload
import fi.weldevel.aaltospace.payments.PaymentParams
import fi.weldevel.aaltospace.room.future_reservation.future_reservation_calendar.FutureReservationCalendar
import fi.weldevel.aaltospace.utils.ConsumableValue
import fi.weldevel.aaltospace.utils.DateTimeHelpers
import fi.weldevel.aaltospace.utils.RxUtils
import fi.weldevel.aaltospace.utils.isRoughlyNow
import fi.weldevel.aaltospace.utils.max
import fi.weldevel.aaltospace.utils.min
import fi.weldevel.aaltospace.utils.roundToQuarterHour
import fi.weldevel.aaltospace.utils.roundUpToQuarterHour
import fi.weldevel.aaltospace.utils.toEuroRepresentation
import java.math.BigDecimal
import java.util.concurrent.TimeUnit
import org.joda.time.DateTime
import org.joda.time.Interval
import org.joda.time.Minutes
import rx.Observable
import rx.Subscription
import timber.log.Timber

private const val VALID = -1

/**
 * Implements CalendarListener, so the calendar reports the user's time picks straight to
 * onReservationTimesChanged.
 */
class MakeReservationViewModel(private val facility: BaseFacility,
                               initialDate: DateTime,
                               reserveFor: Int,
                               val provider: DataProvider,
                               val dataStore: DataStore): ViewModel(), FutureReservationCalendar.CalendarListener {

    /**
     * Seeded lazily with the initial date rounded to a quarter hour. That value serves as both the
     * selected date and the start, and the end is reserveFor minutes later. current() relies on
     * this value never being null.
     */
    private val stateLive: MutableLiveData<ViewProperties> by lazy {
        MutableLiveData<ViewProperties>().apply {
            val time = initialDate.roundToQuarterHour()
            value = ViewProperties(facility = facility,
                                   selectedDate = time,
                                   end = time.plusMinutes(reserveFor))
        }
    }

    /**
     * Starts as ReservationState(), whose loading default is true.
     */
    private val loadingLive: MutableLiveData<ReservationState> by lazy {
        MutableLiveData<ReservationState>().apply { value = ReservationState() }
    }
    /**
     * Holds the string resource of the last validation reason, or null once a valid state has been
     * posted.
     */
    private val friendlyMessages = MutableLiveData<Int?>()

    private val errorsLiveData = MutableLiveData<Throwable>()

    private val paymentResults = MutableLiveData<ConsumableValue<PaymentParams>>()

    /**
     * Kept so that onCleared can stop the data streams.
     */
    private var dataSubscription: Subscription? = null

    private val state: MutableLiveData<ViewProperties>
        get() = stateLive

    val messages: LiveData<Int?>
        get() = friendlyMessages

    val errors: LiveData<Throwable>
        get() = errorsLiveData

    val paymentResult: LiveData<ConsumableValue<PaymentParams>>
        get() = paymentResults

    val stateOutput: LiveData<ViewProperties>
        get() = state

    val reservationState: LiveData<ReservationState>
        get() = loadingLive

    /**
     * Falls back to a fresh ReservationState (with loading true) when none is set, so copy()
     * always has a base.
     */
    private val currentLoadingState: ReservationState
        get() = loadingLive.value ?: ReservationState()

    /**
     * One snapshot for the activity. loading drives the progress view, reservation is set only
     * after a free reservation succeeds, and error marks a failed load or request until
     * setErrorState clears it.
     */
    data class ReservationState(val loading: Boolean = true,
                                val reservation: Reservation? = null,
                                val error: Boolean = false) {

        val done: Boolean
            get() = reservation != null
    }

    /**
     * The screen's state, never changed in place; each update returns a copy. The derived flags
     * are getters over the loaded identity, building hours and full facility, so they stay false,
     * null or at their defaults until withData fills those in. start defaults to selectedDate.
     */
    data class ViewProperties(val facility: BaseFacility,
                              val fullFacility: Facility? = null,
                              val buildingAndHours: BuildingAndHours? = null,
                              val identityWithDetails: IdentityWithDetails? = null,
                              val selectedDate: DateTime = DateTime.now().roundUpToQuarterHour(),
                              val start: DateTime? = selectedDate,
                              private val _partDayMode: Boolean = true,
                              val end: DateTime? = null) {

        /**
         * A stored value computed in the constructor, so each copy recomputes it for its own
         * selectedDate and fullFacility.
         */
        val pricing = fullFacility?.pricingInfoFor(selectedDate)
        val chargeable: Boolean
            get() {
                val identity = identityWithDetails?.identity ?: return false
                return (fullFacility ?: facility).chargeable(identity)
            }

        /**
         * Going back is allowed only while the selected day is later than today.
         */
        val canGoBackwards: Boolean
            get() = selectedDate.withTimeAtStartOfDay().isAfter(
                    DateTime.now().withTimeAtStartOfDay())
        /**
         * Going forward needs three things: a loaded identity, a selected date before the
         * identity's lastAllowedTime, and permission to pre-reserve.
         */
        val canGoForwards: Boolean
            get() = identityWithDetails != null && selectedDate.isBefore(
                    DateTime(identityWithDetails.identity.lastAllowedTime))
                    && canPreReserve

        val isAdHocOnly: Boolean
            get() {
                val identityWithDetails = this.identityWithDetails ?: return false
                return fullFacility?.canAdHocReserveOnly(identityWithDetails.identity) ?: false
            }

        /**
         * A space that takes ad hoc reservations only always reserves ad hoc. Otherwise a
         * reservation is ad hoc only when the start is roughly now and the facility allows ad hoc
         * reservations for this identity.
         */
        val shouldMakeAdHocReservation: Boolean
            get() {
                return when {
                    isAdHocOnly -> true
                    !isAdHoc -> false
                    else -> identityWithDetails?.let {
                        fullFacility?.canAdHocReserve(it.identity)
                    } ?: false
                }
            }

        /**
         * True before the identity loads, but false once the identity has loaded while the full
         * facility has not. With both present, pre-reservation must be allowed and the space must
         * not take ad hoc reservations only.
         */
        val canPreReserve: Boolean
            get() {
                val identity = identityWithDetails?.identity ?: return true
                return fullFacility?.let {
                    it.canPreReserve(identity) && it.canAdHocReserveOnly(identity) != true
                } ?: false
            }

        val isFullDayReservableOnly: Boolean
            get() {
                return fullFacility?.isFulldayReservableOnly() == true
            }

        /**
         * The stored flag counts only on spaces reserved by the full day only. Whenever this is
         * false, the default and minimum lengths are 60 and 15 minutes.
         */
        val partDayMode: Boolean
            get() = isFullDayReservableOnly && _partDayMode

        val isAdHoc: Boolean
            get() = start?.isRoughlyNow() ?: false

        val defaultReservationLength: Int
            get() = if (partDayMode) 180 else 60

        val minimumReservationLength: Int
            get() = if (partDayMode) partDayDefaultReservationLength else 15

        /**
         * Normally 180 minutes, but when fewer than 180 minutes remain before the reservable range
         * closes, the remaining minutes are used. For example, with the range ending at 20:00 and
         * now at 18:30, the result is 90. Only the time of day of now enters the subtraction.
         */
        private val partDayDefaultReservationLength: Int
            get() {
                val now = DateTime.now()
                reservableRangeForSelectedTime?.let {
                    val end = it.to
                    if (end != null && end.minusMinutes(180).isBefore(now)) {
                        return (end.minuteOfDay - now.minuteOfDay)
                    }
                }
                return 180
            }

        val reservableRangeForSelectedTime: Range?
            get() = buildingAndHours?.getReservableHoursForDate(selectedDate)

        val isBuildingOpen: Boolean
            get() = reservableRangeForSelectedTime != null

        /**
         * Minutes from start to end when both are set, so 10:00 to 11:30 gives 90. Without both,
         * it is 180 in part-day mode and 60 otherwise.
         */
        val duration: Int
            get() {
                return if (start != null && end != null) {
                    TimeUnit.MILLISECONDS.toMinutes(end.millis - start.millis).toInt()
                } else if (partDayMode)
                    180
                else
                    60
            }

        /**
         * The identity's maxReservationLength, or 120 minutes when the identity or that value is
         * missing.
         */
        val maxReservationDuration: Int
            get() = identityWithDetails?.let {
                it.identity?.maxReservationLength
            } ?: 120

        /**
         * Null until both the identity and the pricing for the selected date are known. priceFor
         * receives the current duration.
         */
        val currentPrice: String?
            get() = identityWithDetails?.identity?.let { identity ->
                pricing?.let { it.priceFor(duration, identity).toEuroRepresentation()
                }
            }

        /**
         * Turning part-day mode on clears the selection so the user picks again. Turning it off
         * selects the full-day span from toFullDay.
         */
        fun setToPartDayMode(partDayMode: Boolean): ViewProperties {
            val defaults = if (partDayMode) {
                copy(start = null, end = null)
            } else {
                toFullDay()
            }
            return defaults.copy(_partDayMode = partDayMode)
        }

        /**
         * Returns this unchanged when no hours are known or the picked time falls outside them.
         * When the new start is past the end, the old duration is kept, capped at 15 minutes
         * before closing but never shorter than 15 minutes. With hours 08:00–20:00, a start of
         * 10:00 and an end of 11:00, a pick of 12:00 moves the end to 13:00, and a pick of 19:50
         * gives 20:00. A start at or before the end stretches the span to the minimum length or
         * cuts it to the maximum.
         */
        fun updateStart(hour: Int, minute: Int): ViewProperties {
            val end = end
            val reservableRange = reservableRangeForSelectedTime ?: return this

            val time = selectedDate.withHourOfDay(hour).withMinuteOfHour(minute)

            return when {
                time.isBefore(reservableRange.from) || time.isAfter(reservableRange.to) -> {
                    this
                }
                end == null -> copy(start = time,
                                    end = (time.plusMinutes(duration)).min(reservableRange.to))
                time.isAfter(end) -> {
                    val defaultHourFromStart = (time.plusMinutes(duration)).min(
                            reservableRange.to.minusMinutes(15)).max(
                            time.plusMinutes(15).min(reservableRange.to))
                    copy(
                            start = time,
                            end = defaultHourFromStart)
                }
                else -> {
                    // The time is not after the end here, so the Interval is valid. With the end
                    // at 11:00 and a minimum of 15, a start of 10:50 leaves only 10 minutes, so
                    // the end moves to 11:05.
                    val interval = Interval(time, end)
                    if (interval.toDuration().toStandardMinutes().isLessThan(
                                    Minutes.minutes(minimumReservationLength))) {
                        val end = (time.plusMinutes(minimumReservationLength)).min(
                                reservableRange.to)
                        copy(start = time, end = end)
                    } else if (interval.toDuration().toStandardMinutes().isGreaterThan(
                                    Minutes.minutes(maxReservationDuration))) {
                        val end = (time.plusMinutes(maxReservationDuration)).min(
                                reservableRange.to)
                        copy(start = time, end = end)
                    } else {
                        copy(start = time)
                    }
                }
            }
        }

        /**
         * Clamps the picked end to closing time and then moves the start to fit. With no start, or
         * with an end before the start, the current duration is laid backwards from the new end. A
         * span under the minimum starts minimumReservationLength earlier, but no earlier than now
         * rounded up to a quarter hour. A span over the maximum is cut from the front: a start of
         * 09:00 with an end of 12:00 and a 120-minute maximum becomes 10:00–12:00.
         */
        fun updateEnd(hour: Int, minute: Int): ViewProperties {
            val start = start

            val reservableRange = reservableRangeForSelectedTime ?: return this
            val rangeEnd = reservableRange.to ?: return this

            var time = selectedDate.withHourOfDay(hour).withMinuteOfHour(minute)

            time = time.min(rangeEnd)

            return when {
                start == null -> copy(start = time.minusMinutes(duration), end = time)
                time.isBefore(start) -> copy(start = time.minusMinutes(duration), end = time)
                Interval(start, time).toDuration().toStandardMinutes().isLessThan(Minutes.minutes(
                        minimumReservationLength)) -> {
                    val newStart = time.minusMinutes(minimumReservationLength)
                    copy(start = newStart.max(DateTime.now().roundUpToQuarterHour()),
                            end = time)
                }
                Interval(start, time).toDuration().toStandardMinutes().isGreaterThan(
                        Minutes.minutes(maxReservationDuration)) -> copy(
                        start = time.minusMinutes(maxReservationDuration),
                        end = time)
                else -> copy(end = time)
            }
        }

        /**
         * Starts at the selected date and runs 180 minutes, capped at closing. A selected time at
         * or past closing clears the selection.
         */
        private fun toPartDayDefault(): ViewProperties {
            val reservableRange = this.reservableRangeForSelectedTime ?: return this
            val start = selectedDate
            val end = start.plusMinutes(180).min(reservableRange.to)
            return if (start.isBefore(reservableRange.to)) {
                copy(start = start, end = end)
            } else copy(start = null, end = null)
        }

        /**
         * Spans 06:00 to 21:00 on the day the reservable range starts, with the start pushed to
         * now rounded up to a quarter hour when that is later. At 14:07 today this gives
         * 14:15–21:00. Once the start is not before 21:00, the selection is cleared.
         */
        fun toFullDay(): ViewProperties {
            val reservableRange = reservableRangeForSelectedTime ?: return this

            val start = reservableRange.from.withHourOfDay(6).withMinuteOfHour(0).max(
                    DateTime.now().roundUpToQuarterHour())
            val end = start.withHourOfDay(21).withMinuteOfHour(0)

            return if (start.isBefore(end)) {
                copy(start = start, end = end)
            } else copy(start = null, end = null)
        }

        /**
         * Attaches freshly loaded data and chooses the starting selection. Spaces reserved by the
         * full day only get the part-day default, ad-hoc-only spaces get one hour from the
         * selected date, and the rest keep their current times.
         */
        fun withData(identityRoom: IdentityWithDetails,
                     building: BuildingAndHours,
                     facility: Facility): ViewProperties {
            var newState = copy(fullFacility = facility,
                                buildingAndHours = building,
                                identityWithDetails = identityRoom)

            if (facility.isFulldayReservableOnly()) {
                newState = newState.toPartDayDefault()
            } else if (newState.isAdHocOnly) {
                val selectedDate = selectedDate
                newState = newState.copy(
                        start = selectedDate,
                        end = selectedDate.plusHours(1))
            }
            return newState
        }
    }

    init {
        // Only refreshes for this space cause its reservations to be fetched again.
        val reservationRefreshes = provider.refreshSubject().filter {
            it == facility.spaceId
        }

        val identityWithRoomReservations = provider.getIdentityWithRoomReservations(true)
        val buildingAndReservableHours = provider.getBuildingAndReservableHours(
                facility.buildingCode, initialDate,
                3)

        // Fetches once at the start and again on each refresh. Each result pair becomes the
        // facility with its reservations taken from the second element; first!! throws
        // NullPointerException when the facility is absent.
        val facilityWithRoomReservations = reservationRefreshes.flatMap {
            provider.getFacilityReservations(facility.buildingCode, facility.spaceId, null)
        }.startWith(provider.getFacilityReservations(facility.buildingCode, facility.spaceId, null))
                .map { it.first!!.copy(reservations = it.second) }

        // Marks the state as loading before the first data arrives.
        loadingLive.value = currentLoadingState.copy(loading = true)

        // combineLatest waits until all three streams have emitted once and then combines again on
        // each later emission. The combiner reads current() at that moment, so a refresh also
        // reapplies withData's default selection on top of the user's choices.
        val dataToZip = Observable.combineLatest(identityWithRoomReservations,
                buildingAndReservableHours, facilityWithRoomReservations,
                { identityRoom: IdentityWithDetails,
                  buildingAndHours: BuildingAndHours,
                  facility: Facility ->
                    current().withData(identityRoom, buildingAndHours, facility)
                            .let { stateAndError(it) }
                }).compose(RxUtils.applySchedulers())

        // Loading errors end the loading state and set the error flag.
        dataSubscription = dataToZip.subscribe({ (viewProperties, error) ->
            loadingLive.value = currentLoadingState.copy(loading = false)
            stateLive.value = viewProperties
            friendlyMessages.value = error
        }, {
            Timber.e(it)
            loadingLive.value = currentLoadingState.copy(loading = false, error = true)
        })
    }

    /**
     * Unsubscribes the data stream so that it stops posting once the view model is cleared.
     */
    override fun onCleared() {
        dataSubscription?.unsubscribe()
        super.onCleared()
    }

    /**
     * Pairs a state with its validation result. A valid state passes through with a null message;
     * an invalid one loses its start and end and carries the reason's string resource. Every
     * caller posts both halves, so a later valid state replaces the earlier message with null.
     */
    private fun stateAndError(viewProperties: ViewProperties) = viewProperties.let {
        it.validate().let { validationError ->
            return@let if (validationError != -1) {
                it.copy(start = null, end = null) to validationError
            } else {
                it to null
            }
        }
    }

    // Returns the string resource of the reason the selection can't be reserved, or -1 if it can.
    private fun ViewProperties.validate(): Int {
        // With no selection, no loaded identity or no full facility there is nothing to check, so
        // the state counts as reservable.
        val start = start ?: return -1
        val end = end ?: return -1

        val user = identityWithDetails ?: return -1
        val userRoomReservations = user.reservations
        val facility = fullFacility ?: return -1

        // The Interval built here requires that the start is not after the end.
        this.selectedDate.let { selectedDate ->
            val selectedTimeRange = Interval(start, end)

            // Reservations are narrowed to the selected day first, so every later check sees only
            // that day.
            val currentDayReservationsOfAllUsers = (facility.reservations
                    ?: listOf()).filter {
                DateTimeHelpers.isSameDay(it.starts, selectedDate)
            }

            val overlappingRoomReservations = currentDayReservationsOfAllUsers.filter {
                it.overlaps(selectedTimeRange)
            }

            val restrictedOpeningHours = reservableRangeForSelectedTime
            // On spaces reserved by the full day only, any same-day reservation of type "asio"
            // blocks the whole day, whether or not it overlaps.
            if (facility.isFulldayReservableOnly() &&
                    currentDayReservationsOfAllUsers.any { it.type == "asio" }) {
                return R.string.cannot_overlap_reservations
            }

            // Only overlaps with the user's own reservations, matched by id, are rejected here;
            // other users' overlaps are left to the seat count at the end.
            if (overlappingRoomReservations.isNotEmpty()) {
                if (userRoomReservations.any {
                            overlappingRoomReservations.map { it.id }.contains(it.reservationId)
                        }) {
                    return R.string.cannot_overlap_your_reservations
                }
            }

            // Joda treats a null instant as now, so when no hours are known, the selection is
            // compared against the current time.
            if (end.isAfter(restrictedOpeningHours?.to)
                    || start.isBefore(restrictedOpeningHours?.from)) {
                return R.string.cannot_reserve_outside_opening_hours
            }

            when {
                // The first matching branch wins. The quota checks run in this order: ad hoc,
                // pre-reservation, current full-day, future full-day, and each applies only when
                // the user holds that right but has no capacity left. Last, the persons of the
                // overlapping reservations are summed, and the selection is blocked once that sum
                // reaches the capacity, for example 3 + 3 against a capacity of 6.
                this.isAdHoc && user.canMakeAdHocReservations && !user.hasCapacityForAdHocReservation -> {
                    return R.string.cannot_reserve_too_many_adhoc_reservations
                }
                !this.isAdHoc && user.canMakePreReservations && !user.hasCapacityForPreReservation -> {
                    return R.string.cannot_reserve_too_many_reservations
                }
                this.isAdHoc && user.canMakeAdHocFulldayReservations && !user.hasCapacityForAdHocFulldayReservation -> {
                    return R.string.cannot_reserve_too_many_current_fullday_reservations
                }
                !this.isAdHoc && user.canMakeFutureFulldayReservations && !user.hasCapacityForFutureFulldayReservation -> {
                    return R.string.cannot_reserve_too_many_future_fullday_reservations
                }
                overlappingRoomReservations.sumBy { it.persons } >= facility.capacity -> {
                    return R.string.cannot_reserve_all_seats_taken
                }
            }

        }

        return -1
    }

    /**
     * A start earlier than now rounded up to a quarter hour is ignored. In that case the current
     * state is validated and posted again, which makes render hand the calendar the old times.
     * Otherwise the given times replace the old ones and are validated.
     */
    override fun onReservationTimesChanged(start: DateTime?, end: DateTime?) {
        val now = DateTime.now().roundUpToQuarterHour()
        if (start?.isBefore(now) == true) {
            stateAndError(current()).let {
                stateLive.value = it.first
                friendlyMessages.value = it.second
            }
            return
        }
        val correctedStart = if (start != null) start.max(now) else null
        current().run {
            copy(start = correctedStart,
                 end = end).let {
                stateAndError(it)
            }
        }.let {
            stateLive.value = it.first
            friendlyMessages.value = it.second
        }
    }

    /**
     * Never null, because stateLive's lazy initializer sets a value before the first read.
     */
    private fun current(): ViewProperties {
        return stateLive.value!!
    }

    /**
     * In full-day mode the new day gets its full-day span. Otherwise the selection is cleared and
     * the user picks again on the new day.
     */
    fun onDateChanged(date: DateTime) {
        current().let { it ->
            if (it.isFullDayReservableOnly && !it.partDayMode) {
                it.copy(selectedDate = date).toFullDay()
            } else it.copy(selectedDate = date, start = null, end = null)
        }.run { stateAndError(this) }.also {
            stateLive.value = it.first
            friendlyMessages.value = it.second
        }
    }

    /**
     * The persons sent with a time-based reservation: the facility capacity when the user may
     * reserve the whole space, 4 for shared spaces and 1 otherwise. It is also 1 while data is
     * missing.
     */
    private val persons: Int
        get() = current().fullFacility?.let { fullFacility ->
            current().identityWithDetails?.let { user ->
                if (fullFacility.canReserveWhole(user.identity)) {
                    facility.capacity
                } else if (facility.usageType == FacilityUsageType.SHARED) {
                    4
                } else 1
            } ?: 1
        } ?: 1

    /**
     * Validates again before sending. The loading flag is raised only for a valid request; an
     * invalid one only posts its message. The kind of request follows the state: a full-day
     * payload for full-day-only spaces outside part-day mode, an ad hoc payload without a start
     * time, or otherwise a payload starting at start. take(1) uses only the first response.
     */
    fun makeReservation() {
        val current = current()
        val validationError = current.validate()
        loadingLive.value = currentLoadingState.copy(loading = validationError == -1)
        if (validationError == -1) {
            (when {
                current.isFullDayReservableOnly && !current.partDayMode ->
                    provider.makeFullDayReservation(
                            FullDayReservationPayload(facility, current.selectedDate))
                current.shouldMakeAdHocReservation -> provider.makeReservation(
                        ReservationPayload(facility, current.duration, persons, current.chargeable,
                                           current.chargeable))
                else -> provider.makeReservation(
                        ReservationPayload(facility, current.duration, persons,
                                           current.start?.toDate(), current.chargeable,
                                           current.chargeable))
            }).take(1).compose(RxUtils.applySchedulers())
                    .subscribe({
                                   // Reads the state when the response arrives, not the snapshot
                                   // taken above. A chargeable reservation goes to payment; a free
                                   // one is stored locally and posted on reservationState, which
                                   // closes the screen.
                                   if (current().chargeable) {
                                       loadingLive.value = currentLoadingState.copy(loading = false)
                                       startPaymentFlow(it)
                                   } else {
                                       dataStore.addReservation(it)
                                       loadingLive.value = currentLoadingState.copy(loading = false,
                                                                                    reservation = it)
                                   }
                               }, {
                                   Timber.e(it)
                                   loadingLive.value = currentLoadingState.copy(loading = false,
                                                                                error = true)
                               })
        } else {
            friendlyMessages.value = validationError
        }
    }

    /**
     * Builds the payment parameters from the VATPriceFor amount for the current duration,
     * converted to cents, so 12.50 becomes 1250. If the identity, its email or the price is
     * missing, it returns without posting anything, and the loading flag stays cleared.
     */
    private fun startPaymentFlow(reservation: Reservation) {
        val viewState = current()
        fun BigDecimal?.getCentsAmount(): BigDecimal? = this?.multiply(BigDecimal(100))

        val duration = viewState.duration
        val user = viewState.identityWithDetails ?: return
        val email = user.identity?.email ?: return
        val cents = viewState.pricing?.VATPriceFor(duration, user.identity)?.getCentsAmount()?.toInt() ?: return
        val params = PaymentParams(duration, email, cents, reservation)
        // The activity reads this value through get() and acts only when get() yields the params.
        paymentResults.value = ConsumableValue(params)
    }

    fun setStart(hour: Int, minute: Int) {
        stateAndError(current().updateStart(hour, minute)).let {
            stateLive.value = it.first
            friendlyMessages.value = it.second
        }
    }

    fun setEnd(hour: Int, minute: Int) {
        stateAndError(current().updateEnd(hour, minute)).let {
            stateLive.value = it.first
            friendlyMessages.value = it.second
        }
    }

    fun setErrorState(error: Boolean) {
        loadingLive.value = currentLoadingState.copy(error = error)
    }

    /**
     * Moves the end to start plus value minutes through setEnd, so the usual clamping applies.
     * With no start, nothing changes.
     */
    fun setDuration(value: Int) {
        current().start?.let {
            it.plusMinutes(value).let {
                setEnd(it.hourOfDay, it.minuteOfHour)
            }
        }
    }

    fun setToPartDayMode(partDayMode: Boolean) {
        stateAndError(current().setToPartDayMode(partDayMode))
                .let {
                    stateLive.value = it.first
                    friendlyMessages.value = it.second
                }
    }

    /**
     * Passes the activity's arguments to the constructor without checking modelClass, which is why
     * the cast is unchecked.
     */
    class MakeReservationViewModelFactory(private val facility: BaseFacility,
                                          private val date: DateTime,
                                          private val duration: Int,
                                          private val provider: DataProvider,
                                          private val dataStore: DataStore) :
            ViewModelProvider.Factory {

        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return MakeReservationViewModel(facility, date, duration, provider, dataStore) as T
        }
    }
}
