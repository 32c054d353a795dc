/*
 * Runs the reservation screen for one space, while MakeReservationViewModel owns all of the
 * screen's state. The activity reads the facility, start date and duration from the launch intent
 * and builds the view model through its factory. It registers the view model as the calendar's
 * listener for time changes and sends button and toggle actions straight to it. LiveData observers
 * drive everything shown: state changes redraw the views, the message and error streams show
 * toasts, and the reservation and payment streams close the screen with a result.
 */
package fi.weldevel.aaltospace.room.future_reservation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import fi.weldevel.aaltospace.DataProvider
import fi.weldevel.aaltospace.R
import fi.weldevel.aaltospace.SpaceApplication
import fi.weldevel.aaltospace.models.BaseFacility
import fi.weldevel.aaltospace.models.DataStore
import fi.weldevel.aaltospace.payments.PaymentActivity
import fi.weldevel.aaltospace.room.future_reservation.future_reservation_calendar.FutureReservationCalendar
import fi.weldevel.aaltospace.utils.DateTimeHelpers
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import javax.inject.Inject
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

/**
 * Intent extra keys. The first three are set by launchIntent and read in onCreate; RESERVATION
 * carries a finished free reservation back to the caller.
 */
const val DATE = "DATE"
const val DURATION = "DURATION"
const val FACILITY = "FACILITY"
const val RESERVATION = "RESERVATION"

/**
 * Reserves one space: pick the day and the time on the calendar (or part/full day where the space
 * is reserved by the day), see the price, and reserve. A free reservation is stored and handed back
 * as the result (RESERVATION); a chargeable one goes on to PaymentActivity.
 */
class MakeReservationActivity : AppCompatActivity() {

    @Inject
    lateinit var provider: DataProvider

    @Inject
    lateinit var dataStore: DataStore

    private lateinit var viewModel: MakeReservationViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate, so provider and dataStore are already set when the
        // view model factory below reads them.
        SpaceApplication.getAppComponent(applicationContext).inject(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_make_reservation)

        // requireNotNull throws IllegalArgumentException when the intent has no facility extra.
        // The date falls back to now and the duration to 60 minutes when they are absent.
        val facility: BaseFacility = requireNotNull(intent.getParcelableExtra(FACILITY))
        val date = intent.getSerializableExtra(DATE) as? DateTime ?: DateTime.now()
        val duration = intent.getIntExtra(DURATION, 60)
        // ViewModelProviders keeps the same view model for this activity across configuration
        // changes, so the factory's arguments only take effect the first time the view model is
        // created.
        viewModel = ViewModelProviders.of(this, MakeReservationViewModel.MakeReservationViewModelFactory(
                facility, date, duration, provider, dataStore)).get(MakeReservationViewModel::class.java)

        val calendar = findViewById<FutureReservationCalendar>(R.id.future_reservation_calendar)
        calendar.setReservationTimeChangedListener(viewModel)
        findViewById<View>(R.id.reservation_date_back).setOnClickListener {
            // The day arrows move the selected date one day from the current state; a tap does
            // nothing until a first state exists.
            viewModel.stateOutput.value?.let { viewModel.onDateChanged(it.selectedDate.minusDays(1)) }
        }
        findViewById<View>(R.id.reservation_date_forward).setOnClickListener {
            viewModel.stateOutput.value?.let { viewModel.onDateChanged(it.selectedDate.plusDays(1)) }
        }
        findViewById<CompoundButton>(R.id.reservation_part_day).setOnCheckedChangeListener { _, checked ->
            viewModel.setToPartDayMode(checked)
        }
        findViewById<View>(R.id.make_reservation_button).setOnClickListener { viewModel.makeReservation() }

        viewModel.stateOutput.observe(this, Observer { render(it, calendar) })
        viewModel.messages.observe(this, Observer { message ->
            message?.let { Toast.makeText(this, it, Toast.LENGTH_LONG).show() }
        })
        viewModel.errors.observe(this, Observer {
            Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show()
        })
        // Shows the progress view and disables the button while loading. A failure shows its toast
        // and then clears the error flag, so the same state does not toast again when LiveData
        // redelivers it. A non-null reservation means a free reservation was stored, so it is
        // returned with RESULT_OK and the screen closes.
        viewModel.reservationState.observe(this, Observer { state ->
            findViewById<View>(R.id.reservation_progress).visibility = if (state.loading) View.VISIBLE else View.GONE
            findViewById<View>(R.id.make_reservation_button).isEnabled = !state.loading
            if (state.error) {
                Toast.makeText(this, R.string.reservation_failed, Toast.LENGTH_LONG).show()
                viewModel.setErrorState(false)
            }
            state.reservation?.let {
                setResult(Activity.RESULT_OK, Intent().putExtra(RESERVATION, it))
                finish()
            }
        })
        // A chargeable reservation continues in PaymentActivity. This screen reports RESULT_OK
        // without a reservation extra and closes, and it does so only when get() yields the
        // params.
        viewModel.paymentResult.observe(this, Observer { value ->
            value.get()?.let {
                startActivity(PaymentActivity.createIntent(this, it))
                setResult(Activity.RESULT_OK)
                finish()
            }
        })
    }

    /**
     * Copies one ViewProperties snapshot onto the views. The time label is blank unless both start
     * and end are set, the part-day toggle shows only for spaces reserved by the full day only,
     * and the price shows only when chargeable. Once the full facility has loaded, the calendar
     * gets the opening range and the space's reservations, along with the selection and the length
     * limits.
     */
    private fun render(state: MakeReservationViewModel.ViewProperties, calendar: FutureReservationCalendar) {
        findViewById<TextView>(R.id.reservation_facility_name).text = state.facility.name
        findViewById<TextView>(R.id.reservation_date).text = DateTimeHelpers.DATE_FORMATTER.format(state.selectedDate.toDate())
        findViewById<View>(R.id.reservation_date_back).isEnabled = state.canGoBackwards
        findViewById<View>(R.id.reservation_date_forward).isEnabled = state.canGoForwards
        findViewById<View>(R.id.reservation_part_day).visibility = if (state.isFullDayReservableOnly) View.VISIBLE else View.GONE
        val start = state.start
        val end = state.end
        findViewById<TextView>(R.id.reservation_time).text = if (start != null && end != null) {
            getString(R.string.time_range_en_dash, TIME_FORMATTER.print(start), TIME_FORMATTER.print(end))
        } else ""
        findViewById<TextView>(R.id.reservation_price).apply {
            visibility = if (state.chargeable) View.VISIBLE else View.GONE
            text = state.currentPrice
        }
        state.reservableRangeForSelectedTime?.let { calendar.setReservationTimeRange(it.from, it.to) }
        state.fullFacility?.let {
            calendar.setData(it, it.reservations ?: emptyList(), start, end, false,
                    state.defaultReservationLength, state.minimumReservationLength)
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context with ViewPump so that view inflation passes through its
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    companion object {
        /**
         * Formats times as 24-hour hours and minutes, for example 09:15.
         */
        private val TIME_FORMATTER = DateTimeFormat.forPattern("HH:mm")

        /**
         * The one-facility form leaves the date and duration to onCreate's defaults, which are now
         * and 60 minutes.
         */
        fun launchIntent(context: Context, facility: BaseFacility): Intent =
                Intent(context, MakeReservationActivity::class.java).putExtra(FACILITY, facility)

        fun launchIntent(context: Context, facility: BaseFacility, date: DateTime, duration: Int): Intent =
                launchIntent(context, facility).putExtra(DATE, date).putExtra(DURATION, duration)
    }
}
