/*
 * Models a screen that is loading, has failed with an exception, or is ready with both building
 * and door view states.
 */
package fi.weldevel.aaltospace.buildings

sealed class ViewState {
    object Loading : ViewState()
    data class Error(val exception: Exception) : ViewState()
    data class Ready(val buildingsViewState: BuildingsViewState, val doorsViewState: DoorsViewState) : ViewState()
}
