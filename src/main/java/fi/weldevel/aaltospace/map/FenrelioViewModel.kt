/*
 * Exposes one LiveData of door view state that merges two sources: the provider's flow of
 * buildings and nearby doors, mapped to DoorsViewState, and scan failures posted by scanDoors. The
 * flow is subscribed through a trigger posted once at construction, and whichever source emits
 * last sets the state. Opening doors and scanning run in viewModelScope, so both are cancelled
 * when the ViewModel is cleared.
 */
package fi.weldevel.aaltospace.map

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope

import fi.weldevel.aaltospace.DataProviderKotlin
import fi.weldevel.aaltospace.api.Result
import fi.weldevel.aaltospace.models.Door

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.map

class FenrelioViewModel(private val providerKotlin: DataProviderKotlin): ViewModel() {
    /**
     * A null door still launches a job, which does nothing.
     */
    fun openDoor(door: Door?) = viewModelScope.launch {
        door?.let {
            providerKotlin.openDoor(it)
        }
    }

    private val mutableDoorsViewState = MutableLiveData<DoorsViewState>()

    val doorsViewState: LiveData<DoorsViewState>

    private val triggerDoors = MutableLiveData<Unit>()

    init {
        // Merges loaded door states with scan errors into one observable state
        val mediator = MediatorLiveData<DoorsViewState>()

        // switchMap calls loadDoors on each trigger emission and drops the previous result.
        val trigger = Transformations.switchMap(triggerDoors) { loadDoors() }
        mediator.addSource(trigger) { mediator.value = it }
        mediator.addSource(mutableDoorsViewState) { mediator.value = it }

        doorsViewState = mediator

        // Posting rather than setting lets init run off the main thread.
        triggerDoors.postValue(Unit)
    }

    private fun loadDoors(): LiveData<DoorsViewState> {
        return liveData {
            val doorsFlow = providerKotlin.findBuildingsAndNearbyDoors()
            emitSource(doorsFlow.map { DoorsViewState.from(it) }.asLiveData())
        }
    }

    fun retry() {
        scanDoors()
    }

    fun scanDoors(): Job = viewModelScope.launch {
        // Only a failed scan changes state here.
        when (val scanResult = providerKotlin.startScan()) {
            is Result.Failure -> mutableDoorsViewState.postValue(DoorsViewState.error(scanResult.reason))
            else -> Unit
        }
    }
}
