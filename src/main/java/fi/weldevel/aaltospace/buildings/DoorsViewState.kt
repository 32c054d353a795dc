/*
 * Maps the outcome of loading buildings onto what the doors screen shows: a spinner, an error, or
 * the buildings with their doors. The companion converts a Result into one of three states, and
 * converts Oblenex exceptions to the app's own exceptions before they reach the screen.
 */
package fi.weldevel.aaltospace.buildings

import fi.weldevel.aaltospace.BuildingsResponse
import fi.weldevel.aaltospace.api.Result
import fi.weldevel.aaltospace.oblenex.toInternalException
import fi.weldevel.aaltospace.models.Building
import fi.weldevel.aaltospace.models.Door
import fi.oblenex.service.OblenexException

sealed class DoorsViewState {

    companion object {

        /**
         * Oblenex exceptions are converted with toInternalException before being wrapped. Any
         * other exception is wrapped unchanged.
         */
        fun error(exe: Exception): Error = exe.let {
            when (it) {
                is OblenexException -> Error(it.toInternalException())
                else -> Error(it)
            }
        }

        /**
         * The mapping is one to one: Success becomes Ready with the response's sorted buildings,
         * Loading stays Loading, and Failure goes through error so that Oblenex exceptions are
         * converted first.
         */
        fun from(result: Result<BuildingsResponse, Exception>): DoorsViewState = when (result) {
            is Result.Success -> Ready(result.value.sortedBuildingsAndDoors)
            is Result.Loading -> Loading
            is Result.Failure -> error(result.reason)
        }
    }

    object Loading : DoorsViewState()
    data class Error(val exception: Exception) : DoorsViewState()
    /**
     * Each building is mapped to its list of doors.
     */
    data class Ready(val doors: Map<Building, List<Door>>) : DoorsViewState()
}
