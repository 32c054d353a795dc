package fi.weldevel.aaltospace.buildings

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.IntentSender
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.common.api.ResolvableApiException
import com.squareup.picasso.Picasso
import com.xwray.groupie.ExpandableGroup
import com.xwray.groupie.Group
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Section
import fi.weldevel.aaltospace.BuildingsResponse
import fi.weldevel.aaltospace.DataProvider
import fi.weldevel.aaltospace.MainActivity
import fi.weldevel.aaltospace.MainListener
import fi.weldevel.aaltospace.R
import fi.weldevel.aaltospace.floors.FloorsFragment
import fi.weldevel.aaltospace.map.OblenexErrorType
import fi.weldevel.aaltospace.map.toUIError
import fi.weldevel.aaltospace.models.Building
import fi.weldevel.aaltospace.models.Door
import fi.weldevel.aaltospace.oblenex.OblenexError
import fi.weldevel.aaltospace.utils.SessionStore
import javax.inject.Inject

/**
 * The spaces tab: every building with its opening hours, and under each building the doors near
 * the user with their state. A building opens its floors, a door can be opened, and both can be
 * shown on the map. Door errors offer their fix (retry, sign in again, Bluetooth, location).
 */
class BuildingsFragment : Fragment(), BuildingsClickListener, DoorsClickListener {

    @Inject
    lateinit var picasso: Picasso

    @Inject
    lateinit var sessionStore: SessionStore

    @Inject
    lateinit var dataProvider: DataProvider

    private lateinit var viewModel: BuildingsViewModel
    private val adapter = GroupAdapter<GroupieViewHolder>()

    override fun onCreate(savedInstanceState: Bundle?) {
        val listener = requireActivity() as MainListener
        listener.component.plus(BuildingsModule()).inject(this)
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(this, BuildingsViewModelFactory(dataProvider, listener.dataProvider, sessionStore))
            .get(BuildingsViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_buildings, container, false)
        view.findViewById<RecyclerView>(R.id.buildings_list).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@BuildingsFragment.adapter
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.viewState.observe(viewLifecycleOwner, Observer { state ->
            view.findViewById<View>(R.id.buildings_progress).visibility =
                if (state is ViewState.Loading) View.VISIBLE else View.GONE
            when (state) {
                is ViewState.Loading -> adapter.clear()
                is ViewState.Error -> adapter.update(listOf(ErrorItem(requireContext(), ErrorItem.Type.Common) { viewModel.retryBuildings() }))
                is ViewState.Ready -> adapter.update(groupsOf(state))
            }
        })
    }

    private fun groupsOf(state: ViewState.Ready): List<Group> {
        // The building of the last nearby door first (BuildingsResponse remembers it), the rest by name.
        val buildings = ((state.buildingsViewState as? BuildingsViewState.Ready)?.buildings ?: emptyList())
            .sortedBy { it.code != BuildingsResponse.recentScannedBuildingCode }
        val doorsState = state.doorsViewState
        return buildings.map { building ->
            Section().apply {
                setHeader(BuildingHeader(building))
                add(BuildingItem(picasso, requireContext(), building, this@BuildingsFragment))
                doorsOf(building, doorsState)?.let { add(it) }
            }
        }.let { sections ->
            // No door access at all is no error (the map hides it too).
            if (doorsState is DoorsViewState.Error && doorsState.exception.toUIError() != OblenexErrorType.Unauthorized) {
                listOf<Group>(errorItemFor(doorsState.exception)) + sections
            } else sections
        }
    }

    private fun doorsOf(building: Building, doorsState: DoorsViewState): Group? {
        val doors = (doorsState as? DoorsViewState.Ready)?.doors?.entries
            ?.firstOrNull { it.key.code == building.code }?.value
        if (doors.isNullOrEmpty()) return null
        return ExpandableGroup(SegmentHeader(R.string.nearby_doors), true).apply {
            addAll(doors.map { DoorItem(it, this@BuildingsFragment) })
        }
    }

    private fun errorItemFor(exception: Exception): ErrorItem {
        val type = when (exception) {
            is OblenexError.Unauthorized -> ErrorItem.Type.UnauthorizedWithLogin
            is OblenexError.AuthStateException, is OblenexError.RefreshFailed -> ErrorItem.Type.AuthSessionExpired
            is OblenexError.MissingBluetooth -> ErrorItem.Type.Bluetooth
            is OblenexError.MissingDeviceLock -> ErrorItem.Type.MissingDeviceLock
            is OblenexError.MissingLocationPermission -> ErrorItem.Type.LocationPermission
            is OblenexError.MissingLocation -> ErrorItem.Type.Location
            else -> ErrorItem.Type.Common
        }
        return ErrorItem(requireContext(), type) {
            when (type) {
                ErrorItem.Type.UnauthorizedWithLogin, ErrorItem.Type.AuthSessionExpired ->
                    (requireActivity() as MainListener).oblenexLogout()
                ErrorItem.Type.Bluetooth ->
                    requireActivity().startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH)
                ErrorItem.Type.LocationPermission ->
                    requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_LOCATION_PERMISSION)
                ErrorItem.Type.Location -> {
                    val resolvable = (exception as OblenexError.MissingLocation).solvableExe as? ResolvableApiException
                    try {
                        resolvable?.startResolutionForResult(requireActivity(), REQUEST_CHECK_SETTINGS)
                    } catch (e: IntentSender.SendIntentException) {
                        viewModel.retryDoors()
                    }
                }
                else -> viewModel.retryDoors()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if ((requestCode == REQUEST_CHECK_SETTINGS || requestCode == REQUEST_ENABLE_BLUETOOTH) && resultCode == Activity.RESULT_OK) {
            viewModel.retryDoors()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            viewModel.retryDoors()
        }
    }

    override fun onBuildingClicked(building: Building) {
        viewModel.buildingSelected(building)
        (requireActivity() as MainActivity).addFragment(FloorsFragment.newInstance(building))
    }

    override fun onMapButtonClicked(building: Building) {
        (requireActivity() as MainActivity).openMapWithBuilding(building)
    }

    override fun onDoorClicked(door: Door) {
        viewModel.openDoor(door)
    }

    override fun onMapClicked(door: Door) {
        (requireActivity() as MainActivity).openMapWithDoor(door)
    }

    companion object {
        // MainActivity hands the results of these two requests on to this fragment.
        private const val REQUEST_CHECK_SETTINGS = 4923
        private const val REQUEST_ENABLE_BLUETOOTH = 13182
        private const val REQUEST_LOCATION_PERMISSION = 4924

        @JvmStatic
        fun newInstance() = BuildingsFragment()
    }
}
