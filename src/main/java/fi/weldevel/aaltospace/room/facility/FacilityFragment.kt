/*
 * Shows one facility's details and the actions available for it. The fragment reads a BaseFacility
 * and an optional SearchQuery from its arguments, builds a FacilityViewModel from them, and
 * observes three streams. Errors hide the screen behind a dialog, operation results show as
 * snackbars, and the state drives all rendering. Each state emission redraws the name, image,
 * capacity and favorite toggle. Only once the detailed Facility is present does it also draw
 * pricing, availability, features, air-conditioning controls and the button handlers, which
 * capture that emission's state. Picasso must be injected before the first state render because
 * the image load uses it.
 */
package fi.weldevel.aaltospace.room.facility

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.snackbar.Snackbar
import com.squareup.picasso.Picasso
import fi.weldevel.aaltospace.R
import fi.weldevel.aaltospace.MainActivity
import fi.weldevel.aaltospace.SpaceApplication
import fi.weldevel.aaltospace.feedback.GetHelpActivity
import fi.weldevel.aaltospace.find_space.SearchQuery
import fi.weldevel.aaltospace.models.AvailabilityType
import fi.weldevel.aaltospace.models.BaseFacility
import fi.weldevel.aaltospace.models.Facility
import fi.weldevel.aaltospace.models.FacilityAvailability
import fi.weldevel.aaltospace.models.FacilityFeature
import fi.weldevel.aaltospace.models.FacilityReservationListArguments
import fi.weldevel.aaltospace.room.RoomFragment
import fi.weldevel.aaltospace.room.future_reservation.MakeReservationActivity
import fi.weldevel.aaltospace.utils.DateTimeHelpers
import fi.weldevel.aaltospace.utils.isRoughlyNow
import fi.weldevel.aaltospace.utils.SnackbarHelper
import javax.inject.Inject
import me.zhanghai.android.materialratingbar.MaterialRatingBar
import org.joda.time.DateTime

/**
 * These are the argument bundle keys; the companion's ARGS_ fields alias them, so newInstance and
 * the view model setup write and read the same names.
 */
const val BASE_FACILITY = "BASE_FACILITY"

const val CLOSE_ON_NAV = "CLOSE_ON_NAV"
const val SEARCH_QUERY = "SEARCH_QUERY"

class FacilityFragment: Fragment() {

    /**
     * Filled by the injection call in onViewCreated; reading it before then throws, because it is
     * lateinit.
     */
    @Inject lateinit var picasso: Picasso

    /**
     * Created on first access and scoped to this fragment, so later accesses get the same
     * instance. The BASE_FACILITY argument is required and the !! throws without it, while a
     * missing search query becomes null.
     */
    private val viewModel: FacilityViewModel by lazy {
        val baseFacility: BaseFacility = arguments?.getParcelable(FacilityFragment.ARGS_BASE_FACILITY)!!
        val searchQuery: SearchQuery? = arguments?.getParcelable(FacilityFragment.ARGS_SEARCH_QUERY)
        val factory = FacilityViewModel.FacilityViewModelFactory(baseFacility, searchQuery)
        ViewModelProviders.of(this, factory)
            .get(FacilityViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_facility, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before the state observer renders, since renderImage reads picasso.
        SpaceApplication.getAppComponent().inject(this)

        // An emission whose get() is null is ignored; otherwise the whole layout is hidden, and
        // dismissing the dialog, by OK or any other way, navigates back.
        viewModel.errors.observe(viewLifecycleOwner) {
            if(it.get() == null) {return@observe}

            view.visibility = View.GONE
            context?.let { activeContext ->
                AlertDialog.Builder(activeContext)
                        .setTitle(R.string.space_loading_failed)
                        .setMessage(R.string.space_loading_failed_message)
                        .setOnDismissListener { activity?.onBackPressed() }
                        .setPositiveButton(R.string.ok
                        ) { dialog, _ -> dialog.dismiss() }
                        .show()
            }

        }

        // Each result maps to a short snackbar anchored on fragmentBase; a null value shows
        // nothing.
        viewModel.resultIndication.observe(viewLifecycleOwner) {
            when(it?.get()) {
                OperationResult.AirconSuccess -> requireView().let { requireView().findViewById<LinearLayout>(R.id.fragmentBase) }
                    .let { viewForSnackbar -> SnackbarHelper.makeAdjusting(viewForSnackbar, R.string.room_setting_adjustment_was_success, Snackbar.LENGTH_SHORT) }
                    .show()
                OperationResult.AirconFailure -> requireView().let { requireView().findViewById<LinearLayout>(R.id.fragmentBase) }
                    .let { viewForSnackbar -> SnackbarHelper.makeAdjusting(viewForSnackbar, R.string.room_setting_adjustment_was_not_accepted, Snackbar.LENGTH_SHORT) }
                    .show()
                OperationResult.RatingSuccess -> SnackbarHelper.makeAdjusting(requireView().findViewById<LinearLayout>(R.id.fragmentBase), R.string.rating_success, Snackbar.LENGTH_SHORT).show()
                OperationResult.RatingFailure -> SnackbarHelper.makeAdjusting(requireView().findViewById<LinearLayout>(R.id.fragmentBase), R.string.rating_failure, Snackbar.LENGTH_SHORT).show()
                null -> Unit
            }
        }

        viewModel.state.observe(viewLifecycleOwner) { state ->
            if(state == null) {return@observe}

            // The spacer is shown only while the state asks to leave room for the reservation
            // sheet.
            requireView().findViewById<View>(R.id.bottomSpacer).visibility = if(state.makeRoomForReservationSheet) View.VISIBLE else View.GONE
            renderBaseFacility(state.baseFacility)

            val detailedFacility = state.facility
            // Capacity and free seats come from the detailed facility once it is loaded, and from
            // the base one before then, so they appear before the details arrive.
            val capacityInfoFacility = detailedFacility ?: state.baseFacility
            renderCapacity(capacityInfoFacility)
            renderFavorite(state)

            // Everything below needs the detailed facility, so until it loads only the base info,
            // capacity and favorite toggle are drawn.
            detailedFacility ?: return@observe

            // The pricing and VAT rows appear only when chargeable returns true for the current
            // identity; requireNotNull throws if there is no identity.
            val isAaltoFacility = detailedFacility.chargeable(requireNotNull(SpaceApplication.getIdentity()).identity)
            requireView().findViewById<ConstraintLayout>(R.id.facilityPricingWrapper).visibility = if(isAaltoFacility) View.VISIBLE else View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.vatInfo).visibility = if(isAaltoFacility) View.VISIBLE else View.GONE
            // Prices are looked up for the searched start time, or for the current time when there
            // is no query; a null pricing result leaves the price views as they were.
            val pricingDate = state.query?.startTime ?: DateTime.now()
            detailedFacility.pricingInfoFor(pricingDate)?.let { pricingInfo ->
                requireView().findViewById<AppCompatTextView>(R.id.vatIndication).text =
                        getString(R.string.plus_vat_asterisk, pricingInfo.getVat())

                requireView().findViewById<TextView>(R.id.hourlyPrice).text =
                        pricingInfo.hourlyPrice(requireNotNull(SpaceApplication.getIdentity()).identity)

                // The daily price row is shown only when a daily price exists, and hidden again
                // otherwise, since the same views are reused on each emission.
                if(pricingInfo.getDailyPrice() != null) {
                    requireView().findViewById<LinearLayout>(R.id.dailyPriceWrapper).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.dailyPrice).text =
                        pricingInfo.dailyPrice(requireNotNull(SpaceApplication.getIdentity()).identity)
                } else {
                    requireView().findViewById<LinearLayout>(R.id.dailyPriceWrapper).visibility = View.GONE
                }

                requireView().findViewById<AppCompatTextView>(R.id.pricingItemHeader).setOnClickListener {
                    launchPricingInfoModal()
                }
            }

            renderFacility(detailedFacility)

            // Both availability values must be set whenever the facility is, or these !!
            // assertions throw.
            renderAvailability(state.availabilityNow!!, state.availabilityStartTime!!, state.query, state.canReserveRoom)
            renderAirconWidget(state)

            // The reserve button follows canReserveRoom, the same flag that replaces the
            // availability text and hides the later line.
            requireView().findViewById<AppCompatButton>(R.id.reserveButton).visibility = if(state.canReserveRoom) View.VISIBLE else View.GONE

            // Opens the help screen for the base facility with the current identity; nothing
            // happens when the fragment has no context.
            requireView().findViewById<AppCompatButton>(R.id.feedbackButton).setOnClickListener {
                context?.let { activeContext ->
                    startActivity(GetHelpActivity.launchIntent(
                        activeContext, requireNotNull(SpaceApplication.getIdentity()).identity, state.baseFacility))
                }
            }

            requireView().findViewById<AppCompatButton>(R.id.reserveButton).setOnClickListener {
                // Without a query, the reservation starts now and lasts 60 minutes; the result
                // comes back under request code 1212.
                val startTime = state.query?.startTime ?: DateTime.now()
                val duration = state.query?.duration ?: 60
                startActivityForResult(
                        MakeReservationActivity.launchIntent(requireContext(), detailedFacility, startTime, duration),
                        1212)
            }

            requireView().findViewById<ConstraintLayout>(R.id.availabilityItem).setOnClickListener {
                // The cast throws unless the host activity is a MainActivity; the list gets the
                // detailed facility and this state's reservations.
                val baseActivity = activity as MainActivity
                val intentModel = FacilityReservationListArguments(detailedFacility, state.reservations)
                baseActivity.openFacilityReservationList(intentModel)
            }

            // Sends a local open-map broadcast carrying the facility, the CLOSE_ON_NAV argument as
            // pop-fragment (false when there are no arguments), and start-routing set to false.
            requireView().findViewById<AppCompatButton>(R.id.openMapButton).setOnClickListener {
                context?.let { activeContext ->
                    Intent("open-map").also { intent ->
                        intent.putExtra("facility", detailedFacility)
                        intent.putExtra("pop-fragment", arguments?.getBoolean(ARGS_CLOSE_ON_NAV) ?: false)
                        intent.putExtra("start-routing", false)
                        LocalBroadcastManager.getInstance(activeContext).sendBroadcast(intent)
                    }
                }
            }

            // The older room screen keeps its own jobs: temperature widget, reservation calendar, low-rating feedback.
            requireView().findViewById<AppCompatButton>(R.id.roomDetailsButton).setOnClickListener {
                (activity as MainActivity).addFragment(RoomFragment.newInstance(detailedFacility, state.query))
            }
        }
    }

    /**
     * The header is disabled while the dialog is open, so repeated taps cannot stack dialogs, and
     * the dismiss listener enables it again.
     */
    private fun launchPricingInfoModal() {
        requireView().findViewById<AppCompatTextView>(R.id.pricingItemHeader).isEnabled = false
        val hostActivity = requireActivity()
        PricingInfoModalBuilder.build(
                hostActivity,
                AlertDialog.Builder(hostActivity)
                        .setOnDismissListener {
                            requireView().findViewById<AppCompatTextView>(R.id.pricingItemHeader).isEnabled = true
                        }
                        .setPositiveButton(hostActivity.getString(R.string.ok)) { dialog, _ -> dialog.dismiss() }
        ).show()
    }

    private fun renderAirconWidget(state: State) {
        // Listeners are removed before check() because RadioGroup.check fires the change listener,
        // which would send the rendered values back to the view model as if the user had changed
        // them.
        requireView().findViewById<RadioGroup>(R.id.temperatureRadioGroup).setOnCheckedChangeListener(null)
        requireView().findViewById<RadioGroup>(R.id.ventilationRadioGroup).setOnCheckedChangeListener(null)
        requireView().findViewById<ConstraintLayout>(R.id.temperatureItem).visibility = if(state.showAirConControls) View.VISIBLE else View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.ventilationItem).visibility = if(state.showAirConControls) View.VISIBLE else View.GONE

        requireView().findViewById<RadioGroup>(R.id.temperatureRadioGroup).check(findIdForTemperature(state.temperature))
        requireView().findViewById<RadioGroup>(R.id.ventilationRadioGroup).check(findIdForVentilation(state.ventilation))

        // Each change reads both groups, so one tap sends temperature and ventilation together; a
        // rendered temperature of 2 checks incrementTemperature, which reads back as 1.
        val sendChange = {_: RadioGroup, _: Int ->
            viewModel.changeAirconValues(
                    findValueFor(requireView().findViewById<RadioGroup>(R.id.temperatureRadioGroup).checkedRadioButtonId),
                    findValueFor(requireView().findViewById<RadioGroup>(R.id.ventilationRadioGroup).checkedRadioButtonId))
        }
        requireView().findViewById<RadioGroup>(R.id.temperatureRadioGroup).setOnCheckedChangeListener { group, id -> sendChange(group, id) }
        requireView().findViewById<RadioGroup>(R.id.ventilationRadioGroup).setOnCheckedChangeListener { group, id -> sendChange(group, id) }

    }

    private fun renderAvailability(
        firstStateAvailability: FacilityAvailability,
        stateAvailability: FacilityAvailability,
        query: SearchQuery?,
        canReserveRoom: Boolean
    ) {
        // The first line states the current availability, or says the room cannot be reserved when
        // canReserveRoom is false.
        val availability = getString(firstStateAvailability.type.resId)
        requireView().findViewById<AppCompatTextView>(R.id.facilityAvailabilityNow).text = if(!canReserveRoom) {
            getString(R.string.space_cannot_be_reserved)
        }
        else {
            getString(R.string.space_is_x_now, availability)
        }


        // The later line is hidden when the room cannot be reserved, or when the availability at
        // the start time equals the current one and its type is Booked or Closed.
        if((firstStateAvailability == stateAvailability &&
                listOf(AvailabilityType.Booked, AvailabilityType.Closed).contains(firstStateAvailability.type)) || !canReserveRoom) {
            requireView().findViewById<AppCompatTextView>(R.id.facilityAvailabilityLater).visibility = View.GONE
        }
        else {
            val startDateTime = stateAvailability.time

            // The range ends at the start plus the query duration (60 minutes without a query),
            // passed through roundUpToQuarterHour; for example, a start at 14:05 with no query
            // gives 15:05 before that rounding.
            val endTimeResolved = DateTimeHelpers.roundUpToQuarterHour(startDateTime.plusMinutes(query?.duration ?: 60))
            // A start roughly at the current time is shown with the now label instead of a clock
            // time.
            val parsedTime = if(startDateTime.isRoughlyNow())
                    getString(R.string.time_range_en_dash, getString(R.string.now), endTimeResolved.toString("HH:mm"))
            else
                    getString(R.string.time_range_en_dash, startDateTime.toString("HH:mm"), endTimeResolved.toString("HH:mm"))

            requireView().findViewById<AppCompatTextView>(R.id.facilityAvailabilityLater).text = getString(R.string.available_on_date_time, stateAvailability.time.toString("dd.MM.yyyy"), parsedTime)
            requireView().findViewById<AppCompatTextView>(R.id.facilityAvailabilityLater).visibility = View.VISIBLE
        }
    }

    private fun renderFavorite(state: State) {
        requireView().findViewById<AppCompatTextView>(R.id.favoriteFacilityLabel).text =
            getString(if(state.isFacilityFavorite) R.string.remove_from_favorites
                    else R.string.add_to_favorites)
        requireView().findViewById<AppCompatImageButton>(R.id.favoriteButton).isSelected = state.isFacilityFavorite

        // The click flips the label at once, before the view model answers, using the state
        // captured at render time; the next state emission redraws the label and rebinds the
        // click.
        requireView().findViewById<AppCompatImageButton>(R.id.favoriteButton).setOnClickListener {
            requireView().findViewById<AppCompatTextView>(R.id.favoriteFacilityLabel).text =
                getString(if(!state.isFacilityFavorite) R.string.remove_from_favorites
                else R.string.add_to_favorites)
            viewModel.favorite(!state.isFacilityFavorite)
        }

    }

    private fun renderFacility(facility: Facility) {

        val additionalInfoText = facility.additionalInformation
        requireView().findViewById<AppCompatTextView>(R.id.facilityAdditionalInformation).let {
            // Hidden when the text is null or empty; the text is parsed as HTML, and
            // LinkMovementMethod makes its links tappable.
            it.visibility = if(additionalInfoText.isNullOrEmpty()) View.GONE else View.VISIBLE
            it.text = Html.fromHtml(additionalInfoText.orEmpty())
            it.movementMethod = LinkMovementMethod.getInstance()
        }

        requireView().findViewById<MaterialRatingBar>(R.id.ratingBar).rating = facility.rating
        // With no ratings, the count text is not set, so the view keeps whatever it showed before.
        if(facility.ratingCount > 0) {
            requireView().findViewById<AppCompatTextView>(R.id.currentRating)
                .text = getString(R.string.rating_text, facility.rating.toString(), facility.ratingCount)
        }


        requireView().findViewById<AppCompatButton>(R.id.rateButton).setOnClickListener {
            // Nothing opens if the fragment has no fragment manager; the dialog starts from the
            // user's own rating and forwards a new rating to the view model.
            fragmentManager?.let {
                RatingDialog.newInstance(facility.userRating).run {
                    setRatingChangedListener { newRating -> viewModel.ratingChanged(newRating) }
                    show(it, "rating_fragment")
                }
            }
        }

        // The features block appears when any feature exists, and each of the three rows only when
        // its feature is listed.
        requireView().findViewById<ConstraintLayout>(R.id.facilityFeaturesWrapper).visibility =
            if(facility.getFeatures().isNotEmpty()) View.VISIBLE else View.GONE
        requireView().findViewById<AppCompatTextView>(R.id.facilityFeatureBoard).visibility =
            if(FacilityFeature.BOARD in facility.getFeatures()) View.VISIBLE else View.GONE
        requireView().findViewById<AppCompatTextView>(R.id.facilityFeatureScreen).visibility =
            if(FacilityFeature.SCREEN in facility.getFeatures()) View.VISIBLE else View.GONE
        requireView().findViewById<AppCompatTextView>(R.id.facilityFeatureSpeakers).visibility =
            if(FacilityFeature.SPEAKERS in facility.getFeatures()) View.VISIBLE else View.GONE
    }

    private fun renderCapacity(baseFacility: BaseFacility) {
        requireView().findViewById<TextView>(R.id.facilityCapacity).text = baseFacility.capacity.toString()
        requireView().findViewById<TextView>(R.id.facilityFreeSeats).text = baseFacility.freeSeats.toString()
    }

    private fun renderBaseFacility(baseFacility: BaseFacility) {
        requireView().findViewById<AppCompatTextView>(R.id.facilityName).text = baseFacility.name
        requireView().findViewById<AppCompatTextView>(R.id.facilityId).text = baseFacility.spaceId
        renderImage(baseFacility.pictureUrl)
    }

    private fun renderImage(url: String) {
        // An empty URL loads the placeholder drawable instead; either one is fit to the image view
        // and center-cropped.
        val requestCreator = if(url.isNotEmpty()) {
            picasso.load(url)
        } else {
            picasso.load(R.drawable.room_image_placeholder)
        }

        requestCreator.fit().centerCrop().into(requireView().findViewById<AppCompatImageView>(R.id.facilityImage))
    }

    @IdRes
    private fun findIdForTemperature(temp: Int) : Int {
        // Both -1 and -2 select the decrement button, and both 1 and 2 select the increment
        // button; 0 and any other value select auto.
        return when(temp) {
            -1 -> R.id.decrementTemperature
            -2 -> R.id.decrementTemperature
            0 -> R.id.temperatureAutoButton
            1 -> R.id.incrementTemperature
            2 -> R.id.incrementTemperature
            else -> R.id.temperatureAutoButton
        }
    }

    @IdRes
    private fun findIdForVentilation(vent: Int) : Int {
        // Only 1 selects boost; every other value selects auto.
        return when(vent) {
            1 -> R.id.ventilationBoostButton
            0 -> R.id.ventilationAutoButton
            else -> R.id.ventilationAutoButton
        }
    }

    private fun findValueFor(@IdRes id: Int): Int {
        // Auto buttons give 0, increment and boost give 1, and decrement gives -1; any other id,
        // including the -1 a RadioGroup reports with nothing checked, gives 2.
        return when(id) {
            R.id.temperatureAutoButton -> 0
            R.id.ventilationAutoButton -> 0
            R.id.incrementTemperature -> 1
            R.id.ventilationBoostButton -> 1
            R.id.decrementTemperature -> -1
            else -> 2
        }
    }

    companion object {
        private val ARGS_SEARCH_QUERY = SEARCH_QUERY
        private val ARGS_BASE_FACILITY = BASE_FACILITY
        private val ARGS_CLOSE_ON_NAV = CLOSE_ON_NAV

        /**
         * The query may be null, and closeOnNav defaults to false; that flag later becomes the
         * pop-fragment extra of the map broadcast.
         */
        fun newInstance(baseFacility: BaseFacility, query: SearchQuery?, closeOnNav: Boolean = false): FacilityFragment {
            val args = Bundle()
            args.putParcelable(ARGS_BASE_FACILITY, baseFacility)
            args.putParcelable(ARGS_SEARCH_QUERY, query)
            args.putBoolean(ARGS_CLOSE_ON_NAV, closeOnNav)
            val fragment = FacilityFragment()
            fragment.arguments = args

            return fragment
        }
    }
}
