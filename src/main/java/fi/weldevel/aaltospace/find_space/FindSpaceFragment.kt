/*
 * Shows the filter panel for finding a space (start day and time, duration, people, space types
 * and features) together with a favorites row and the search results, which it groups into one
 * horizontal card list per building. Two view models drive it: FindSpaceViewModel is shared
 * through the activity and holds the filter state, and SearchResultsViewModel belongs to this
 * fragment and holds the results, favorites and loading state. onViewCreated sets up the view
 * model and observes the filter state, which it renders through handleToggles and handleValues,
 * and then calls observe() to bind the result streams. Each user edit is sent to
 * FindSpaceViewModel, and the state it emits re-renders the panel. Checkbox and radio listeners
 * are detached while the code sets their values, so that a programmatic change does not loop back
 * as a user edit.
 */
package fi.weldevel.aaltospace.find_space

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextClock
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.transition.ChangeBounds
import androidx.transition.Fade
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet

import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.snackbar.Snackbar
import com.squareup.picasso.Picasso
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog

import fi.weldevel.aaltospace.Analytics
import fi.weldevel.aaltospace.MainActivity
import fi.weldevel.aaltospace.R
import fi.weldevel.aaltospace.SpaceApplication
import fi.weldevel.aaltospace.facilities.FindSpaceCardAdapter
import fi.weldevel.aaltospace.models.BaseFacility
import fi.weldevel.aaltospace.models.Building
import fi.weldevel.aaltospace.models.FacilityFeature
import fi.weldevel.aaltospace.models.FacilityUsageType
import fi.weldevel.aaltospace.models.Identity
import fi.weldevel.aaltospace.models.Range
import fi.weldevel.aaltospace.room.future_reservation.MakeReservationActivity
import fi.weldevel.aaltospace.utils.DateTimeHelpers
import fi.weldevel.aaltospace.utils.SnackbarHelper
import fi.weldevel.aaltospace.utils.UIUtils
import fi.weldevel.aaltospace.utils.isRoughlyNow
import fi.weldevel.aaltospace.utils.observeOnce
import fi.weldevel.aaltospace.views.TimePickerSpinnerDialog
import fi.weldevel.aaltospace.views.spinner_picker.SpinnerPicker

import java.util.Calendar

import javax.inject.Inject

import org.joda.time.DateTime

/**
 * Every observer is bound to viewLifecycleOwner, so subscriptions end with each view. The view
 * itself, and the result rows built inside it, are kept across views of the same activity.
 */
class FindSpaceFragment : Fragment() {

    companion object {
        fun newInstance() = FindSpaceFragment()
    }

    /**
     * Filled by inject() in onCreate. It is first read in onViewCreated to build the
     * fragment-scoped SearchResultsViewModel, so it is always set by then.
     */
    @Inject
    lateinit var factory: SearchResultsViewModelFactory

    // above factory is used for the viewmodel, the one below for sharing view models
    @Inject
    lateinit var findSpaceViewModelFactory: FindSpaceViewModelFactory

    /**
     * Picasso is passed to every FindSpaceCardAdapter this fragment creates, for both the
     * favorites row and each building row.
     */
    @Inject
    lateinit var picasso: Picasso

    /**
     * Assigned in onViewCreated. onStart and every observer read it, and they all run after that
     * point, so the lateinit is set before any use.
     */
    private lateinit var viewModel: SearchResultsViewModel

    /**
     * Scoped to the activity, so other fragments of the same activity share this instance and its
     * filter state. The first access needs an attached activity, because requireActivity throws
     * otherwise.
     */
    private val filterEditViewModel: FindSpaceViewModel by lazy {
        ViewModelProviders.of(requireActivity(), findSpaceViewModelFactory)
                .get(FindSpaceViewModel::class.java)
    }

    /**
     * Root view returned by onCreateView. It is dropped only in onDestroyView during a
     * configuration change. setClickHandlers, handleToggles and the enable/disable helpers look up
     * views through it with !!.
     */
    private var cachedView: View? = null

    /**
     * Maps a building code to its result row. A row is added to the wrapper the first time its
     * building appears and is reused afterwards. Entries are only removed all at once, on
     * configuration-change teardown, so a building that later has no results keeps its row,
     * hidden.
     */
    private val lists: HashMap<String, FindSpaceResultList> = hashMapOf()
    /**
     * Created on the first favorites emission and updated in place after that.
     */
    private var favoritesResultsList: FindSpaceResultList? = null

    /**
     * Read when the reserve button is tapped. It returns 60 until the first filter state arrives,
     * then handleState replaces it with a lambda that returns that state's query duration.
     */
    var getDuration: () -> Int = { 60 }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Retaining the instance keeps cachedView, lists and favoritesResultsList alive while the
        // view is recreated within the same activity, so the inflated view and the result rows
        // already built are reused rather than rebuilt.
        retainInstance = true
        // Calling super first means the fragment is attached, so requireContext() inside inject()
        // can resolve the app component.
        super.onCreate(savedInstanceState)
        inject()
    }

    /**
     * Must run after viewModel is assigned, which is why onViewCreated calls it as its last step.
     */
    fun observe() {
        viewModel.favoriteResults.observe(viewLifecycleOwner, Observer {
            renderFavoritesList(it)
        })
        viewModel.results.observe(viewLifecycleOwner, withResults())
        viewModel.state.observe(viewLifecycleOwner, onStateChanged())

        // The snackbar is anchored to the fragmentBase frame of the current view, so it only shows
        // while a view exists.
        filterEditViewModel.snackbarMessages.observeOnce(viewLifecycleOwner, Observer {
            val view = requireView().find<FrameLayout>(R.id.fragmentBase)
            SnackbarHelper.makeAdjusting(view, it, Snackbar.LENGTH_LONG).show()
        })

        // This is a second observer on the filter state, alongside the rendering one in
        // onViewCreated. A state flagged initial triggers loadInitial. The search button's
        // listener is replaced on every emission, so a tap always searches with the latest query.
        filterEditViewModel.state.observe(viewLifecycleOwner, Observer {
            it?.let { viewState ->
                if (viewState.initial) {
                    viewModel.loadInitial()
                }

                requireView().find<AppCompatButton>(R.id.makeSearchButton).setOnClickListener {
                    viewModel.performSearch(viewState.query)
                }
            }
        })
    }

    override fun onStart() {
        super.onStart()

        (activity as MainActivity).setToolbarTitle(getString(R.string.find_a_space), null)

        // Runs on every start, passing the results wrapper and whether SearchResultsViewModel
        // reports reservations.
        UIUtils.toggleSpacer(context, requireView().find(R.id.wrapper), viewModel.hasReservations())
    }

    override fun onResume() {
        super.onResume()
        Analytics.from(context).trackScreen(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate once per activity. lists and favoritesResultsList hold rows added under this view, so
        // inflating again would leave those maps pointing at rows that are no longer shown.
        if (cachedView == null) {
            cachedView = inflater.inflate(R.layout.fragment_find_space, container, false)
        }

        return cachedView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A configuration change recreates the activity, so the cached view and the rows built
        // under the old context are discarded, and the next onCreateView inflates again. Any other
        // view teardown keeps them for reuse.
        if (activity?.isChangingConfigurations == true) {
            cachedView = null
            lists.clear()
            favoritesResultsList = null
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Scoped to this fragment. With retainInstance, the same SearchResultsViewModel instance
        // comes back each time the view is recreated.
        viewModel = ViewModelProviders.of(this, factory).get(SearchResultsViewModel::class.java)

        // The setup that depends on identity runs only once identity is present. It repeats on
        // every emission, so the spinner values, the click handlers and the office checkbox
        // visibility follow the current identity.
        filterEditViewModel.state.observe(viewLifecycleOwner, Observer { state ->
            state?.let {
                it.identity?.let { identity ->
                    initPeopleSpinner(identity)
                    setClickHandlers()

                    // For staff, the office checkbox is shown and the group checkbox is forced to
                    // begin a new flex line. For everyone else, office is hidden and group stays
                    // on the current line.
                    val layoutParams = requireView().find<AppCompatCheckBox>(R.id.typeGroup)
                            .layoutParams as FlexboxLayout.LayoutParams
                    requireView().find<AppCompatCheckBox>(R.id.typeOffice).let { officeCheckBox ->
                        if (identity.isStaff) {
                            officeCheckBox.visibility = View.VISIBLE
                            layoutParams.isWrapBefore = true
                        } else {
                            officeCheckBox.visibility = View.GONE
                            layoutParams.isWrapBefore = false
                        }
                    }
                }

                // The toggles are handled before the values are filled, on every emission,
                // including ones where identity is still null.
                handleToggles(state.currentField)
                handleState(state)
            }
        })

        // Resets the shared filters and also empties the results held by this fragment's view
        // model.
        requireView().find<AppCompatButton>(R.id.clearFiltersButton).setOnClickListener {
            filterEditViewModel.clearFilters()
            viewModel.clearResults()
        }

        observe()
    }

    /**
     * Sets the prompt, label mapper and allowed counts from identity.personValues. Only changes
     * made by the user reach updatePeople, so handleValues can set the spinner value from state
     * without echoing it back.
     */
    private fun initPeopleSpinner(identity: Identity) {
        requireView().find<SpinnerPicker>(R.id.peopleSpinner)?.apply {
            setPrompt(getString(R.string.people))
            setMapper { it.toString() }
            setValues(identity.personValues)
            setChangeListener(object : SpinnerPicker.PickerValueChangedListener {
                override fun onValueChanged(value: Int, fromUser: Boolean) {
                    if (fromUser) {
                        filterEditViewModel.updatePeople(value)
                    }
                }
            })
        }
    }

    /**
     * Captures the state's query rather than the value it holds, so getDuration reads the duration
     * from whichever state was rendered last.
     */
    private fun handleState(state: FindSpaceViewState) {
        getDuration = { state.query.duration }
        handleValues(state)
    }

    private fun inject() {
        SpaceApplication.getAppComponent(requireContext()).inject(this)
    }

    /**
     * Disabling the search button while loading prevents a second search from starting mid-load.
     */
    private fun onStateChanged() = Observer<ViewState> {
        it?.let { state ->
            val loadingView = requireView().find<View>(R.id.resultsLoadingView)
            loadingView.visibility = if (state.loading) View.VISIBLE else View.GONE

            requireView().find<AppCompatButton>(R.id.makeSearchButton).isEnabled = !state.loading

            // Retry calls viewModel.loadResults(). Returning here skips the scroll reset for an
            // error state.
            if (state.error) {
                AlertDialog.Builder(requireActivity()).apply {
                    setTitle(R.string.error)
                    setMessage(R.string.error_loading_search_results)
                    setNegativeButton(R.string.retry, { _, _ ->
                        state.query?.let { query ->
                            viewModel.loadResults()
                        } ?: viewModel.loadResults()
                    })
                    setPositiveButton(R.string.ok, { dialog, _ -> dialog.dismiss() })
                    show()
                }
                return@Observer
            }

            // resetScroll brings the favorites row and every building row back to their first
            // card.
            favoritesResultsList?.let {
                if (state.resetScroll) {
                    it.list.scrollToPosition(0)
                }
            }

            if (lists.isNotEmpty() && state.resetScroll) {
                lists.entries.forEach { lists[it.key]!!.list.scrollToPosition(0) }
            }
        }
    }

    /**
     * While loading, the title row is hidden and the loading view is shown. When loading ends, the
     * two swap.
     */
    private fun renderFavoritesList(results: FavoriteResults) {
        requireView().find<RelativeLayout>(R.id.favoritesTitleWrapper).visibility =
                if (results.loading) View.GONE else View.VISIBLE
        requireView().find<View>(R.id.favoritesLoadingView).visibility =
                if (results.loading) View.VISIBLE else View.GONE

        favoritesResultsList.let {
            // create or reuse list views
            var list = it
            // On first use a row is built with its name header hidden, a horizontal layout, and an
            // adapter that starts with these favorites. Later emissions only swap the data and
            // refresh it.
            if (list == null) {
                list = FindSpaceResultList(requireContext())
                list.name.visibility = View.GONE
                list.list.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                requireView().find<LinearLayout>(R.id.favoritesWrapper).addView(list)
                list.list.adapter = FindSpaceCardAdapter(
                        requireContext(),
                        facilities = results.favorites,
                        picasso = picasso,
                        cardClicked = { onFacilityClicked(it) },
                        reserveButtonClicked = { onReservationButtonClicked(it) },
                        mapButtonClicked = { onMapButtonClicked(it) }
                )
                favoritesResultsList = list
            } else {
                (list.list.adapter as FindSpaceCardAdapter).let { adapter ->
                    adapter.setResults(results.favorites)
                    adapter.notifyDataSetChanged()
                }
            }
        }

        // The title string is chosen by results.type: FavoriteType.All selects all_favorites, and
        // any other type selects favorites.
        requireView().find<TextView>(R.id.favorites_title).text = getString(
                if (results.type == FavoriteType.All) R.string.all_favorites else R.string.favorites
        )

        // The empty message appears only when loading has finished with zero favorites.
        // results.hasFavorites picks between the no_favorites_match and no_favorites texts.
        if (results.favorites.isEmpty() && !results.loading) {
            requireView().find<TextView>(R.id.no_favorites_match).visibility = View.VISIBLE

            if (results.hasFavorites)
                requireView().find<TextView>(R.id.no_favorites_match).text = getString(R.string.no_favorites_match)
            else {
                requireView().find<TextView>(R.id.no_favorites_match).text = getString(R.string.no_favorites)
            }
        } else {
            requireView().find<TextView>(R.id.no_favorites_match).visibility = View.GONE
        }

        // The link is shown only when at least one favorite is listed. Its click is ignored once
        // the fragment is detached from its activity.
        requireView().find<TextView>(R.id.favorites_link).visibility = if(results.favorites.isNotEmpty()) View.VISIBLE else View.GONE
        requireView().find<TextView>(R.id.favorites_link).setOnClickListener{
            if (activity != null) {
                (activity as MainActivity).openFavoritesFragment()
            }
        }
    }

    /**
     * Buildings are sorted by their own ordering, which decides only the order in which new rows
     * are appended. Rows created by earlier emissions keep their positions.
     */
    private fun withResults(): Observer<FindSpaceResults> {
        return Observer { results ->
            results?.let {
                var total = 0
                // For example, with building A holding 3 facilities and building B holding 0, A's
                // row shows 3 cards, B's row is hidden, and total becomes 3.
                val keys: MutableList<Building> = results.results.keys.toMutableList()
                keys.sort()
                keys.forEach { building ->
                    val list = results.results[building]!!.filterIsInstance<BaseFacility>()
                    total += list.size

                    // create or reuse list views
                    var listView = lists[building.code]
                    if (listView == null) {
                        listView = FindSpaceResultList(context)
                        listView.name.text = building.name
                        listView.list.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                        requireView().find<LinearLayout>(R.id.wrapper).addView(listView)
                        listView.list.adapter = FindSpaceCardAdapter(
                                requireContext(),
                                facilities = list,
                                picasso = picasso,
                                cardClicked = { onFacilityClicked(it) },
                                reserveButtonClicked = { onReservationButtonClicked(it) },
                                mapButtonClicked = { onMapButtonClicked(it) }
                        )
                        lists[building.code] = listView
                    }

                    // Every row, new or reused, gets the current list and a full refresh, and it
                    // is hidden when that building has no facilities in this emission.
                    listView.let {
                        (it.list.adapter as FindSpaceCardAdapter).let { adapter ->
                            adapter.setResults(list)
                            adapter.notifyDataSetChanged()
                        }
                        it.visibility = if (list.isNotEmpty()) View.VISIBLE else View.GONE
                    }
                }

                // The empty view hides both the favorites and the results wrappers, and it appears
                // only after loading has finished with no results.
                showEmptyView(!results.hasResults() && !results.loading)

                // The count line shows the sum over all buildings, and is hidden when the sum is
                // 0.
                if (total > 0) {
                    requireView().find<TextView>(R.id.resultsCount).visibility = View.VISIBLE
                    requireView().find<TextView>(R.id.resultsCount).text = getString(R.string.n_spaces_found, total)
                } else {
                    requireView().find<TextView>(R.id.resultsCount).visibility = View.GONE
                }
            }
        }
    }

    /**
     * Sent as a local broadcast together with the current shared query. context!! throws if the
     * fragment is detached when the card is clicked.
     */
    fun onFacilityClicked(result: BaseFacility) {
        val i = Intent("open-facility-with-query")
        i.putExtra("facility", result)
        i.putExtra("query", filterEditViewModel.getQuery())
        LocalBroadcastManager.getInstance(context!!).sendBroadcast(i)
    }

    /**
     * The reservation screen gets the query's start time and the duration from getDuration. It is
     * started from this fragment with request code 1212, and nothing happens once the fragment is
     * detached.
     */
    fun onReservationButtonClicked(result: BaseFacility) {
        activity?.let { activity ->
            val reservationIntent = MakeReservationActivity.launchIntent(
                    activity,
                    result,
                    filterEditViewModel.getQuery().startTime,
                    getDuration()
            )
            startActivityForResult(reservationIntent, 1212)
        }
    }

    /**
     * Sent as a local broadcast. Both flags are false, which asks the receiver neither to pop a
     * fragment nor to start routing.
     */
    fun onMapButtonClicked(result: BaseFacility) {
        val i = Intent("open-map")
        i.putExtra("facility", result)
        i.putExtra("pop-fragment", false)
        i.putExtra("start-routing", false)
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(i)
    }

    /**
     * The two states are exact opposites: either the favorites and results wrappers are visible,
     * or the empty view is.
     */
    private fun showEmptyView(show: Boolean) {
        if (show) {
            requireView().find<LinearLayout>(R.id.favoritesWrapper).visibility = View.GONE
            requireView().find<LinearLayout>(R.id.wrapper).visibility = View.GONE
            requireView().find<TextView>(R.id.empty_view).visibility =  View.VISIBLE
        } else {
            requireView().find<LinearLayout>(R.id.favoritesWrapper).visibility = View.VISIBLE
            requireView().find<LinearLayout>(R.id.wrapper).visibility = View.VISIBLE
            requireView().find<TextView>(R.id.empty_view).visibility =  View.GONE
        }
    }

    /**
     * Tapping a filter section only records it as the current field. The resulting state then
     * drives handleToggles, which does the opening and closing.
     */
    private fun setClickHandlers() {
        FilterField.values().forEach {
            cachedView!!.find<View>(it.elementId).setOnClickListener { _ ->
                filterEditViewModel.setField(it)
            }
        }

        // The duration spinner labels each value as minutes. Like the people spinner, it forwards
        // only user changes, so the value set in handleValues does not echo back.
        requireView().find<SpinnerPicker>(R.id.durationSpinner).let {
            it.setPrompt(getString(R.string.duration))
            it.setMapper { getString(R.string.n_mins, it) }
            it.setChangeListener(object : SpinnerPicker.PickerValueChangedListener {
                override fun onValueChanged(value: Int, fromUser: Boolean) {
                    if (fromUser) {
                        filterEditViewModel.updateDuration(value)
                    }
                }
            })
        }

        // Re-attaches the checkbox listeners that handleValues detaches while it sets the checked
        // states.
        enableFeatureSelect(true)
        enableSpaceTypeSelect(true)
    }

    /**
     * Recurses through the whole subtree, so every child of a section becomes tappable and fully
     * opaque again.
     */
    private fun enable(view: View) {
        view.alpha = 1f
        view.isClickable = true
        view.isEnabled = true
        view.isFocusable = true

        if (view is ViewGroup) {
            view.children.forEach { enable(it) }
        }
    }

    private fun enableClicks(field: FilterField) {
        enable(cachedView!!.find<ViewGroup>(field.elementId))
    }

    /**
     * Dims the subtree to half opacity and blocks clicks, focus and enabled state at every level.
     */
    private fun disable(view: View) {
        view.alpha = .5f
        view.isClickable = false
        view.isEnabled = false
        view.isFocusable = false

        if (view is ViewGroup) {
            view.children.forEach { disable(it) }
        }
    }

    private fun disableClicks(field: FilterField) {
        disable(cachedView!!.find<ViewGroup>(field.elementId))
    }

    /**
     * A section counts as open when its content height is anything but 0 and as closed at 0.
     * handleToggles and applyCloseAnimation both depend on that rule.
     */
    private fun handleToggles(field: FilterField?) {
        if (field != null) {
            val contentLayout = cachedView!!.find<ViewGroup>(field.contentId)
            val labelView = cachedView!!.find<TextView>(field.labelId)
            val constraintWrapperView = cachedView!!.find<ConstraintLayout>(field.elementId)

            // Returns early when the requested section is already open, so a repeated state does
            // not run the transition again.
            if (contentLayout.layoutParams.height != 0) return

            // close all the others
            FilterField.values().asSequence().filter { it.contentId != field.contentId }.forEach(applyCloseAnimation())

            // The transition must begin before the layout changes below, so that the fade and
            // bounds change animate them rather than jumping.
            TransitionManager.beginDelayedTransition(constraintWrapperView, transitionFor(field))

            // show only this one
            context?.let { labelView.setTextColor(ContextCompat.getColor(it, R.color.colorPrimary)) }
            // Opening sets the content height to WRAP_CONTENT, then moves the label to the
            // parent's start and hides the value and the icon.
            contentLayout.layoutParams = (contentLayout.layoutParams as ConstraintLayout.LayoutParams).apply { height = ViewGroup.LayoutParams.WRAP_CONTENT }

            val set = ConstraintSet()
            set.clone(constraintWrapperView)
            set.clear(field.labelId, ConstraintSet.START)
            set.clear(field.labelId, ConstraintSet.BOTTOM)
            set.connect(field.labelId, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            set.setVisibility(field.valueId, View.GONE)
            set.setVisibility(field.iconId, View.GONE)
            set.applyTo(constraintWrapperView)

        } else {
            FilterField.values().forEach(applyCloseAnimation())
        }
    }

    /**
     * The listeners are detached during programmatic checks, so that setting a box's checked state
     * does not call updateFeature.
     */
    private fun enableFeatureSelect(enable: Boolean) {
        if (enable) {
            requireView().find<AppCompatCheckBox>(R.id.featureBoard).setOnCheckedChangeListener(spaceFeatureCheckChanged(FacilityFeature.BOARD))
            requireView().find<AppCompatCheckBox>(R.id.featureScreen).setOnCheckedChangeListener(spaceFeatureCheckChanged(FacilityFeature.SCREEN))
            requireView().find<AppCompatCheckBox>(R.id.featureSpeakers).setOnCheckedChangeListener(spaceFeatureCheckChanged(FacilityFeature.SPEAKERS))
        } else {
            requireView().find<AppCompatCheckBox>(R.id.featureBoard).setOnCheckedChangeListener(null)
            requireView().find<AppCompatCheckBox>(R.id.featureScreen).setOnCheckedChangeListener(null)
            requireView().find<AppCompatCheckBox>(R.id.featureSpeakers).setOnCheckedChangeListener(null)
        }
    }

    /**
     * Uses the same pattern as feature select: detaching avoids updateType calls while
     * handleValues sets the boxes from state.
     */
    private fun enableSpaceTypeSelect(enable: Boolean) {
        if (enable) {
            requireView().find<AppCompatCheckBox>(R.id.typeSilent).setOnCheckedChangeListener(spaceTypeCheckChanged(FacilityUsageType.SILENT))
            requireView().find<AppCompatCheckBox>(R.id.typeShared).setOnCheckedChangeListener(spaceTypeCheckChanged(FacilityUsageType.SHARED))
            requireView().find<AppCompatCheckBox>(R.id.typeGroup).setOnCheckedChangeListener(spaceTypeCheckChanged(FacilityUsageType.GROUP))
            requireView().find<AppCompatCheckBox>(R.id.typeOffice).setOnCheckedChangeListener(spaceTypeCheckChanged(FacilityUsageType.OFFICE))
        } else {
            requireView().find<AppCompatCheckBox>(R.id.typeSilent).setOnCheckedChangeListener(null)
            requireView().find<AppCompatCheckBox>(R.id.typeShared).setOnCheckedChangeListener(null)
            requireView().find<AppCompatCheckBox>(R.id.typeGroup).setOnCheckedChangeListener(null)
            requireView().find<AppCompatCheckBox>(R.id.typeOffice).setOnCheckedChangeListener(null)
        }
    }

    private fun spaceTypeCheckChanged(type: FacilityUsageType) = CompoundButton.OnCheckedChangeListener { _, checked ->
        filterEditViewModel.updateType(type, checked)
    }

    private fun spaceFeatureCheckChanged(type: FacilityFeature) = CompoundButton.OnCheckedChangeListener { _, checked ->
        filterEditViewModel.updateFeature(type, checked)
    }

    /**
     * Acts only on sections that are open. It reverses the opening: the label turns dark gray, the
     * content height goes back to 0, the value and icon return, and the label sits after the icon,
     * centred between the parent's top and bottom.
     */
    private fun applyCloseAnimation(): (FilterField) -> Unit = { field ->
        val layout = cachedView!!.find<ViewGroup>(field.contentId)
        val wrapper = cachedView!!.find<ConstraintLayout>(field.elementId)

        if (layout.layoutParams.height != 0) {
            val labelView = cachedView!!.find<TextView>(field.labelId)
            TransitionManager.beginDelayedTransition(wrapper, transitionFor(field))
            context?.let {
                labelView.setTextColor(ContextCompat.getColor(it, R.color.darkGray))
            }
            layout.layoutParams = (layout.layoutParams as ConstraintLayout.LayoutParams).apply { height = 0 }

            val set = ConstraintSet()
            set.clone(wrapper)
            set.setVisibility(field.valueId, ConstraintSet.VISIBLE)
            set.setVisibility(field.iconId, ConstraintSet.VISIBLE)
            set.clear(field.labelId, ConstraintSet.START)
            set.connect(field.labelId, ConstraintSet.START, field.iconId, ConstraintSet.END)
            set.connect(field.labelId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            set.connect(field.labelId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            set.applyTo(wrapper)
        }
    }

    /**
     * Fade covers the value and icon, which appear and disappear. ChangeBounds covers the label
     * and content, which move and resize.
     */
    private fun transitionFor(field: FilterField): TransitionSet {
        val transitionSet = TransitionSet()

        val fade = Fade()
        fade.addTarget(field.valueId)
        fade.addTarget(field.iconId)
        transitionSet.addTransition(fade)

        val bounds = ChangeBounds()
        bounds.addTarget(field.labelId)
        bounds.addTarget(field.contentId)
        transitionSet.addTransition(bounds)

        return transitionSet
    }

    /**
     * Rebuilds the whole panel from one state: starts label and radios, time view, duration,
     * people, type and feature boxes, and the summary text.
     */
    private fun handleValues(state: FindSpaceViewState) {
        val duration = state.query.duration
        val capacity = state.query.capacity
        val startTime = state.query.startTime
        val searchTimeRange = state.searchTimeRange
        val types = state.query.types
        val identity = state.identity

        // Today and tomorrow show a label with the HH:mm time. Any other day shows the full "HH:mm
        // dd.MM.yyyy" pattern.
        requireView().find<TextView>(R.id.startsValue).text = when {
            DateTimeHelpers.isSameDay(startTime, DateTime.now()) ->
                getString(R.string.today_with_time, startTime.toString("HH:mm"))
            DateTimeHelpers.isNextDay(startTime) ->
                getString(R.string.tomorrow_with_time, startTime.toString("HH:mm"))
            else -> startTime.toString("HH:mm dd.MM.yyyy")
        }

        // The radio listener is detached while a button is checked from state, because otherwise
        // checking it would call setStartsToday or setStartsTomorrow, or open the calendar.
        enableStartsSelect(false, state)

        // For today or tomorrow, the calendar button shows only an icon. For any other day it
        // shows the picked date as text with no icon, and its content description carries that
        // date.
        if (DateTimeHelpers.isSameDay(startTime, DateTime.now())) {
            requireView().find<AppCompatRadioButton>(R.id.startsToday).isChecked = true
            requireView().find<AppCompatRadioButton>(R.id.startsCalendar).text = null
            requireView().find<AppCompatRadioButton>(R.id.startsCalendar).contentDescription = getString(R.string.calendar)
            requireView().find<AppCompatRadioButton>(R.id.startsCalendar)
                    .setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(requireContext(), R.drawable.background_calendar), null, null)
        } else if (DateTimeHelpers.isNextDay(startTime)) {
            requireView().find<AppCompatRadioButton>(R.id.startsTomorrow).isChecked = true
            requireView().find<AppCompatRadioButton>(R.id.startsCalendar).text = null
            requireView().find<AppCompatRadioButton>(R.id.startsCalendar).contentDescription = getString(R.string.calendar)
            requireView().find<AppCompatRadioButton>(R.id.startsCalendar)
                    .setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(requireContext(), R.drawable.background_calendar), null, null)
        } else {
            requireView().find<AppCompatRadioButton>(R.id.startsCalendar).isChecked = true
            requireView().find<AppCompatRadioButton>(R.id.startsCalendar).text = startTime.toString("dd.MM.yyyy")
            requireView().find<AppCompatRadioButton>(R.id.startsCalendar).contentDescription = getString(R.string.date_selected, startTime.toString("dd.MM.yyyy"))
            requireView().find<AppCompatRadioButton>(R.id.startsCalendar)
                    .setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        }
        // Re-attaching happens after the checked button is settled, so the calendar click handler
        // matches the current selection.
        enableStartsSelect(true, state)

        // time handling
        if (startTime.isRoughlyNow()) {
            requireView().find<TextView>(R.id.startsTime).visibility = View.GONE
            requireView().find<TextClock>(R.id.startsTimeNow).visibility = View.VISIBLE
        } else {
            requireView().find<TextView>(R.id.startsTime).visibility = View.VISIBLE
            requireView().find<TextClock>(R.id.startsTimeNow).visibility = View.GONE
            requireView().find<TextView>(R.id.startsTime).text = startTime.toString("HH:mm")
        }

        // Both time views open the same picker, seeded with this state's start time and limited to
        // its search time range.
        listOf(
                requireView().find<TextView>(R.id.startsTime),
                requireView().find<TextView>(R.id.startsTimeNow)
        ).forEach {
            it.setOnClickListener { launchTimePicker(startTime, searchTimeRange) }
        }

        // Office searches are whole-day, so the duration and people sections are disabled and the
        // duration label reads office_whole_day.
        if (types.contains(FacilityUsageType.OFFICE)) {
            disableClicks(FilterField.DURATION)
            disableClicks(FilterField.PEOPLE)
            requireView().find<TextView>(R.id.durationValue).text = getString(R.string.office_whole_day)
        } else {
            enableClicks(FilterField.DURATION)
            enableClicks(FilterField.PEOPLE)
            requireView().find<TextView>(R.id.durationValue).text = getString(R.string.n_mins, duration)
            // Durations come from identity.halfHourReservationTimes, or from the fixed 30, 60 and
            // 90 list when identity is null.
            identity?.let {
                requireView().find<SpinnerPicker>(R.id.durationSpinner).setValues(it.halfHourReservationTimes)
            } ?: requireView().find<SpinnerPicker>(R.id.durationSpinner).setValues(listOf(30, 60, 90))
            requireView().find<SpinnerPicker>(R.id.durationSpinner).value = duration
        }

        requireView().find<TextView>(R.id.peopleValue).text = capacity.toString()
        requireView().find<SpinnerPicker>(R.id.peopleSpinner).value = capacity

        enableSpaceTypeSelect(false)
        requireView().find<AppCompatCheckBox>(R.id.typeSilent).isChecked = types.contains(FacilityUsageType.SILENT)
        requireView().find<AppCompatCheckBox>(R.id.typeShared).isChecked = types.contains(FacilityUsageType.SHARED)
        requireView().find<AppCompatCheckBox>(R.id.typeGroup).isChecked = types.contains(FacilityUsageType.GROUP)
        requireView().find<AppCompatCheckBox>(R.id.typeOffice).isChecked = types.contains(FacilityUsageType.OFFICE)
        enableSpaceTypeSelect(true)

        val features = state.query.features
        enableFeatureSelect(false)
        requireView().find<AppCompatCheckBox>(R.id.featureBoard).isChecked = features.contains(FacilityFeature.BOARD)
        requireView().find<AppCompatCheckBox>(R.id.featureSpeakers).isChecked = features.contains(FacilityFeature.SPEAKERS)
        requireView().find<AppCompatCheckBox>(R.id.featureScreen).isChecked = features.contains(FacilityFeature.SCREEN)
        enableFeatureSelect(true)

        // The summary shows how many types and features are selected in total.
        requireView().find<TextView>(R.id.roomTypeValue).text = typeAndExtrasAsText(state.query)
    }

    /**
     * A RadioGroup does not report a tap on a button that is already checked. The extra click
     * listener on an already-checked calendar button lets the user pick another date.
     */
    private fun enableStartsSelect(enable: Boolean, state: FindSpaceViewState) {
        if (enable) {
            requireView().find<RadioGroup>(R.id.startsRadioGroup).setOnCheckedChangeListener(startsGroupChecked(state))
            if (requireView().find<AppCompatRadioButton>(R.id.startsCalendar).isChecked) {
                requireView().find<AppCompatRadioButton>(R.id.startsCalendar).setOnClickListener {
                    launchCalendar(state)
                }
            } else {
                requireView().find<AppCompatRadioButton>(R.id.startsCalendar).setOnClickListener(null)
            }
        } else {
            requireView().find<RadioGroup>(R.id.startsRadioGroup).setOnCheckedChangeListener(null)
        }
    }

    /**
     * Today and tomorrow go straight to the view model. The calendar radio opens the date picker,
     * and the date is only stored once one is picked.
     */
    private fun startsGroupChecked(state: FindSpaceViewState) = RadioGroup.OnCheckedChangeListener { _, checkedId ->
        when (checkedId) {
            R.id.startsToday -> filterEditViewModel.setStartsToday()
            R.id.startsTomorrow -> filterEditViewModel.setStartsTomorrow()
            R.id.startsCalendar -> launchCalendar(state)
        }
    }

    /**
     * Does nothing without identity, because identity.lastAllowedTime sets the latest selectable
     * date. The earliest is the current day.
     */
    private fun launchCalendar(state: FindSpaceViewState) {
        state.identity?.let { identity ->
            DatePickerDialog.newInstance(
                    { _, year, monthOfYear, dayOfMonth ->
                        filterEditViewModel.updateStarts(year, monthOfYear + 1, dayOfMonth)
                    },
                    state.query.startTime.year,
                    state.query.startTime.monthOfYear - 1,
                    state.query.startTime.dayOfMonth
            ).apply {
                val allowed = Calendar.getInstance().apply { time = DateTime(identity.lastAllowedTime).toDate() }
                minDate = Calendar.getInstance()
                maxDate = allowed
                // On dismiss the view is re-rendered from the latest state, so the radio group and
                // labels match that state again.
                setOnDismissListener { handleValues(filterEditViewModel.state.value ?: state) }

                // Shown only while attached to an activity. Otherwise the dialog is built but
                // never displayed.
                this@FindSpaceFragment.activity?.supportFragmentManager?.let {
                    show(it, "date-picker-dialog")
                }
            }
        }
    }

    /**
     * For example, two types and one feature give "3", and nothing selected gives the any string.
     */
    private fun typeAndExtrasAsText(query: SearchQuery): String {
        val extras = query.features.size + query.types.size
        return if (extras != 0) extras.toString() else getString(R.string.any)
    }

    /**
     * Only the hour and minute are replaced on the given start time, so its date and any seconds
     * stay as they were. For example, 10:15 changed to 13:30 keeps the same day.
     */
    private fun launchTimePicker(time: DateTime, range: Range) {
        TimePickerSpinnerDialog(
                context = requireContext(),
                title = getString(R.string.starts),
                hour = time.hourOfDay,
                minute = time.minuteOfHour,
                minTime = range.from,
                maxTime = range.to,
                onTimeChanged = { hours, minutes ->
                    filterEditViewModel.updateStarts(time.withHourOfDay(hours).withMinuteOfHour(minutes))
                }
        ).show()
    }
}

// Typed shorthand for findViewById
private inline fun <reified T : View> View.find(id: Int): T = findViewById(id)
