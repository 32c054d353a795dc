/*
 * Shows the user's favorite facilities grouped by building, with a loading view while they load
 * and an empty view when there are none. In onCreate the fragment injects a
 * FavoritesViewModelFactory. In onViewCreated it obtains a FavoritesViewModel, observes its state
 * and starts the load. Taps on a facility are forwarded as a local "open-facility" broadcast, and
 * reservation taps open MakeReservationActivity. The fragment acts as both the facility click
 * handler and the reservation handler for the result list.
 */
package fi.weldevel.aaltospace.favorites

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import fi.weldevel.aaltospace.Analytics
import fi.weldevel.aaltospace.MainActivity
import fi.weldevel.aaltospace.R
import fi.weldevel.aaltospace.SpaceApplication
import fi.weldevel.aaltospace.api.FavoriteHandler
import fi.weldevel.aaltospace.facilities.FacilitiesFragment
import fi.weldevel.aaltospace.models.BaseFacility
import fi.weldevel.aaltospace.models.Facility
import fi.weldevel.aaltospace.room.future_reservation.MakeReservationActivity
import fi.weldevel.aaltospace.views.ResultListContainer
import javax.inject.Inject

class FavoritesFragment : Fragment(), FacilitiesFragment.FacilityClickListener, FavoriteHandler.ReservationButtonClickHandler {
    @Inject
    lateinit var factory: FavoritesViewModelFactory

    lateinit var viewModel: FavoritesViewModel

    override fun onMakeReservationButtonClicked(facility: Facility) {
        activity?.let {
            // The facility must be a BaseFacility, or the cast throws. Request code 1213 is passed
            // through unchanged.
            startActivityForResult(MakeReservationActivity.launchIntent(it, facility as BaseFacility), 1213)
        }
    }

    override fun onFacilityClicked(facility: Facility) {
        // Nothing here opens the facility; only a receiver registered for the "open-facility"
        // action with this LocalBroadcastManager reacts, reading the "facility" extra.
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(Intent("open-facility").apply {
            putExtra("facility", facility)
        })
    }

    override fun onResume() {
        super.onResume()
        Analytics.from(context).trackScreen(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection must finish before onViewCreated reads factory; otherwise the lateinit access
        // throws.
        SpaceApplication.getAppComponent(requireContext()).inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_favorites, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Toolbar>(R.id.toolbar).also {
            it.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
            // The host activity must be MainActivity, or this cast throws.
            it.setNavigationOnClickListener((activity as MainActivity).onNavigationBackClicked())
        }

        requireView().findViewById<ResultListContainer>(R.id.resultContainer).also {
            it.setOnFacilityClickedHandler(this)
            it.setOnFacilityFavoritedHandler(this)
        }

        // The fragment is the ViewModel store owner, so the same FavoritesViewModel survives view
        // recreation while the fragment lives.
        viewModel = ViewModelProviders.of(this, factory).get(FavoritesViewModel::class.java)
        with(viewModel) {
            // Observing with viewLifecycleOwner drops the observer when the view is destroyed, so
            // requireView() is only called while a view exists.
            viewState().observe(viewLifecycleOwner, Observer {
                if (it == null) return@Observer
                if (it.loading) {
                    requireView().findViewById<LinearLayout>(R.id.loadingView).visibility = View.VISIBLE
                    requireView().findViewById<ScrollView>(R.id.contentView).visibility = View.GONE
                    return@Observer
                } else {
                    requireView().findViewById<LinearLayout>(R.id.loadingView).visibility = View.GONE
                    requireView().findViewById<ScrollView>(R.id.contentView).visibility = View.VISIBLE

                    // The empty text is shown when favorites is null or every building's list is
                    // empty.
                    requireView().findViewById<TextView>(R.id.empty_view).visibility =
                        if (!it.hasFavorites()) View.VISIBLE else View.GONE

                    // A null favorites map leaves the list showing whatever it had before.
                    it.favorites?.also { favorites ->
                        requireView().findViewById<ResultListContainer>(R.id.resultContainer).setData(favorites, false)
                    }
                }
            })
            // Called after observe, so the current state is delivered first and the load result
            // follows; a recreated view triggers another load.
            load()
        }
    }

    companion object {
        fun newInstance(): FavoritesFragment {
            return FavoritesFragment()
        }
    }
}
