/*
 * Exposes one screen state for the buildings view by merging a building load with a stream of
 * nearby doors. Buildings load once at construction and reload through a trigger on retry; doors
 * come from a flow started by a single trigger, while scan failures are pushed into a separate
 * mutable state. The latest values of both mediators are combined and reduced to Loading, Error or
 * Ready by the building state alone.
 */
package fi.weldevel.aaltospace.buildings

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.liveData
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope

import fi.weldevel.aaltospace.DataProvider
import fi.weldevel.aaltospace.DataProviderKotlin
import fi.weldevel.aaltospace.api.Result
import fi.weldevel.aaltospace.models.Building
import fi.weldevel.aaltospace.models.Door
import fi.weldevel.aaltospace.utils.SessionStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class BuildingsViewModel(
    private var provider: DataProvider,
    var providerKotlin: DataProviderKotlin,
    private val store: SessionStore,
) : ViewModel() {

    /**
     * Starts as Loading and is set back to Loading at the start of each building load.
     */
    private val mutableBuildingsViewState = MutableLiveData<BuildingsViewState>(BuildingsViewState.Loading)
    private val triggerBuildings = MutableLiveData<Unit>()

    private val mutableDoorsViewState = MutableLiveData<DoorsViewState>(DoorsViewState.Loading)
    private val triggerDoors = MutableLiveData<Unit>()

    val hasReservations: Boolean get() = store.hasReservations()

    val viewState: LiveData<ViewState>

    init {
        val buildingsSource = MediatorLiveData<BuildingsViewState>().apply {
            // Each retry post creates a fresh load, and switchMap drops the previous one, so only
            // the newest load's states reach the mediator.
            addSource(Transformations.switchMap(triggerBuildings) { loadBuildings() }) { value = it }
            // The first load needs no trigger post and runs once the mediator is observed.
            addSource(loadBuildings()) { value = it }
        }

        val doorsSource = MediatorLiveData<DoorsViewState>().apply {
            addSource(Transformations.switchMap(triggerDoors) { loadDoors() }) { value = it }
            // Carries the error states posted by scanDoors alongside the door flow.
            addSource(mutableDoorsViewState) { value = it }
        }

        // The doors state never decides the outcome: a building Error yields ViewState.Error even
        // when doors are ready.
        viewState = buildingsSource.combineLatest(doorsSource).map { (buildingState, doorsState) ->
            when (buildingState) {
                is BuildingsViewState.Loading -> ViewState.Loading
                is BuildingsViewState.Error -> ViewState.Error(buildingState.exception)
                else -> ViewState.Ready(buildingState, doorsState)
            }
        }

        // This single post starts the door flow; retryDoors rescans rather than posting here
        // again.
        triggerDoors.postValue(Unit)
    }

    private fun loadBuildings() = liveData {
        mutableBuildingsViewState.postValue(BuildingsViewState.Loading)
        emit(BuildingsViewState.Loading)

        val buildingsAndIdentity = providerKotlin.getBuildingsAndIdentity()
        emit(BuildingsViewState.from(buildingsAndIdentity))
    }

    private fun loadDoors() = liveData {
        val doors = providerKotlin.findBuildingsAndNearbyDoors()
        val liveData = doors.map { DoorsViewState.from(it) }.asLiveData()
        emitSource(liveData)
    }

    fun buildingSelected(building: Building) {
        provider.setCurrentBuildingId(building.code)
    }

    fun retryBuildings() {
        triggerBuildings.postValue(Unit)
    }

    fun openDoor(door: Door?) = viewModelScope.launch {
        // A null door is ignored, and no provider call is made.
        door?.let { providerKotlin.openDoor(it) }
    }

    private fun scanDoors() = viewModelScope.launch(Dispatchers.IO) {
        val result = providerKotlin.startScan()
        // Only failures are posted; after a successful scan the doors state keeps coming from the
        // flow.
        if (result is Result.Failure) {
            mutableDoorsViewState.postValue(DoorsViewState.error(result.reason as Exception))
        }
    }

    fun retryDoors() {
        scanDoors()
    }
}
